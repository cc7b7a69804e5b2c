/*
 * Reads Garmin .prc map files by finding the text block that starts with "map_idx", taking the
 * title, scale and four bounding coordinates from its "prefix value" lines, and deriving corners,
 * center and an angle from them. Only create fills in a Geomap; the default constructor leaves the
 * bounds null and the corners at 0,0, so printPlacemark, contains and toString expect an object
 * returned by create. compareTo orders maps by descending scale and then by name, and mapmaster
 * relies on that to group maps of equal scale.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

class Geomap implements Serializable,Comparable<Geomap>
/** represents a map of the area in the Garmin world.
  */
{
   /** map name and title */
   public String name, title;
   /** file the map was read from */
   public File file;
   /** corner geographic positions */
   public Geopos topleft=new Geopos(0,0);
   public Geopos topright=new Geopos(0,0);
   public Geopos bottomleft=new Geopos(0,0);
   public Geopos bottomright=new Geopos(0,0);
   /**
    * These 0,0 defaults stay in place until create replaces them from the parsed bounds.
    */
   public Geopos center=new Geopos(0,0);
   /** bounding locations */
   public Double north,south,east,west;
   /** angle against north */
   public Double angle;
   /** top, bottom, left and right distances */
   public Double distance;
   /** Garmin Scale of the map */
   public long scale;
   /** content of the calibration string */
   public String calstring;

   /** creates a new geomap object */
   public Geomap()
   {
   }


   /** reads a value from the calibration string.
     * @param src source string, which contains lines in the "prefix value" format.
     * @param param the complete prefix which marks the beginning of the value.
     * @return the value as string up to the end of the line, or "0" if it is not found
     */
   static String readvalue(String src, String param)
   {
      int pos,lfpos;
      // The value runs from just after the first occurrence of param to the next line feed,
      // trimmed, so "scale_map = 6 = 100000\n" gives "100000"; only a match after the first
      // character counts.
      pos=src.indexOf(param);
      if (pos>0) {
         pos=pos+param.length();
         lfpos=src.indexOf('\n',pos);
         if (lfpos>pos){
            return(src.substring(pos,lfpos).trim());
         }
      }
      // The fallback "0" parses as zero for both the long and the double fields, so a missing
      // entry gives a zero value rather than an exception.
      return("0");
   }

   /** returns a map object, if the given filename exists and has a valid format.
     * If possible, reads all necessary infos about the map (location, scale, title etc pp)
     *
     * @param filename name of the file to open as a map. Currently only .prc files are supported.
     * @return map object, or null, if filename can't be read as a map
     */
   static Geomap create(String filename)
   {
      return create(new File(filename));
   }

   /** returns a map object, if the given file f exists and has a valid format.
     * If possible, reads all necessary infos about the map (location, scale, title etc pp)
     * See create(String filename)
     * @param f File object of the map
     * @return map object, or null, if f can't be read as a map
     */
   static Geomap create(File f)
   {
      String ending;
      int readbytes;
      String filename=f.getName();
      int pointpos=filename.lastIndexOf(".");
      // A name without a dot, or whose only dot is its first character such as ".prc", gives
      // pointpos below 1 and no map.
      if (pointpos<1) return(null);
      ending=filename.substring(pointpos+1);
      Geomap gm=new Geomap();
      // The name without its extension is the sort tiebreak and the base name of the .cal file
      // written by mapmaster.
      gm.name = filename.substring(0,pointpos);
      boolean ok=false;
      FileInputStream fstream=null;

      try
      {
         if (ending.equalsIgnoreCase("prc")) {
            // find the string, located between 'map_idx' and the first nullbyte
            fstream = new FileInputStream(f);
            int bufsize=100000;
            byte buf[] = new byte[bufsize];
            int i,size;
            // A single read of up to 100000 bytes is made, and 1000 bytes or fewer are rejected,
            // so the calibration block must lie within that first chunk.
            if ( ( readbytes = fstream.read(buf) ) > 1000 ) {
               // Stopping at readbytes-6 keeps buf[i+6] inside the bytes actually read.
               for (i=0;i<readbytes-6;i++) {
                  if (buf[i]=='m' && buf[i+1]=='a' && buf[i+2]=='p' && buf[i+3]=='_'
                     && buf[i+4]=='i' && buf[i+5]=='d' && buf[i+6]=='x') {
                     // read until the next 0x00 byte, or at the end of the buffer
                     size=i;
                     while (size<readbytes && buf[size]!=0) size++;
                     // size becomes the block length from the 'm' up to, but not including, the
                     // zero byte; ISO-8859-1 maps each byte to one char, so the block decodes to
                     // exactly size characters.
                     size=size-i;
                     gm.calstring=new String(buf,i,size,"ISO-8859-1");
                     gm.title=Geomap.readvalue(gm.calstring,"name = 10 = ");
                     gm.scale=Long.parseLong(Geomap.readvalue(gm.calstring,"scale_map = 6 = "));
                     gm.north=Double.parseDouble(Geomap.readvalue(gm.calstring,"pw_north = 7 = "));
                     gm.south=Double.parseDouble(Geomap.readvalue(gm.calstring,"pw_south = 7 = "));
                     gm.east=Double.parseDouble(Geomap.readvalue(gm.calstring,"pw_east = 7 = "));
                     gm.west=Double.parseDouble(Geomap.readvalue(gm.calstring,"pw_west = 7 = "));
                     // The corners form an axis-aligned rectangle built only from the four bounds.
                     gm.topleft=new Geopos(gm.north,gm.west);
                     gm.topright=new Geopos(gm.north,gm.east);
                     gm.bottomleft=new Geopos(gm.south,gm.west);
                     gm.bottomright=new Geopos(gm.south,gm.east);
                     ok=true;
                     // Only the first "map_idx" block in the buffer is used.
                     break;
                  }
               }
            } // read
         }
         else if (ending.equalsIgnoreCase("MAP")) {
            // ok stays false, so these files also yield null.
            System.out.println(filename+": format not supported");
         }
      }
      catch (IOException|NumberFormatException e) {
      }
      finally {
         try { if (fstream!=null) fstream.close(); } catch (IOException e) { }
      }

      // An IOException or a value that is not a number also leaves ok false, so such a file
      // returns null just like an unrecognised file.
      if (ok) {
         // Averages the slopes of the top and bottom edges and converts the result to degrees;
         // because the corners share the north and south latitudes, each slope is 0 divided by the
         // width, so the result is 0.
         gm.angle=Math.atan((gm.topright.lat-gm.topleft.lat)/(gm.topright.lon-gm.topleft.lon));
         gm.angle=gm.angle+Math.atan((gm.bottomright.lat-gm.bottomleft.lat)/(gm.bottomright.lon-gm.bottomleft.lon));
         gm.angle=gm.angle/2;
         gm.angle=Math.toDegrees(gm.angle);
         // The center is the midpoint of the bounds, for example north 48 and south 47 give
         // latitude 47.5.
         gm.center=new Geopos((gm.north+gm.south)/2,(gm.east+gm.west)/2);
         gm.file=f;
         return(gm);
      }
      else return(null);
   }


   /** prints the kml Placemark entry for the map into out.
     * @param out         PrintWriter to print to
     * @param indexdir    Path to the index directory. Currently not used.
     * @param color       hex color (bbggrr) to use for this map
     */
   public void printPlacemark(PrintWriter out,File indexdir,String color)
   {
      // Writes one KML Placemark with a styled outline, an HTML description and a marker; file
      // must be set, which create guarantees.
      out.println("<Placemark>");
      out.println("<name>"+xmlescape(name)+"</name>");
      out.println("<Style>");
      // The "ff" prefix makes the KML color aabbggrr with full opacity, so color must already be
      // in bbggrr order.
      out.println("<LineStyle><color>ff"+color+"</color><width>1</width></LineStyle>");
      out.println("<LabelStyle><color>ff"+color+"</color><scale>1</scale></LabelStyle>");
      out.println("<IconStyle>");
      out.println("<scale>0.8</scale>");
      out.println("</IconStyle>");
      out.println("</Style>");
      out.println("<description><![CDATA[");
      out.println("<table>");
      out.println("<tr><td align=right>Title:</td><td>"+title+"</td></tr>");
      out.println("<tr><td align=right>Scale:</td><td>1:"+scale+"</td></tr>");
      // Both the folder and the file links are file URIs built from the map's own File.
      out.println("<tr><td align=right>Folder:</td><td><a href=\""+(new File(file.getParent())).toURI()+"\">"+file.getParent()+"</a></td></tr>");
      out.println("<tr><td align=right>File:</td><td><a href=\""+file.toURI()+"\">"+file.getName()+"</a></td></tr>");
      out.println("</table>");
      out.println("]]></description>");
      out.println("<Snippet></Snippet>");
      out.println("<Region>");
      out.println("<LatLonAltBox>");
      out.println("<north>"+ north +"</north>");
      out.println("<south>"+ south +"</south>");
      out.println("<east>"+  east +"</east>");
      out.println("<west>"+  west +"</west>");
      out.println("</LatLonAltBox>");
      out.println("<Lod>");
      // In KML, a Lod with minLodPixels 64 and maxLodPixels -1 shows the placemark once its region
      // covers at least 64 pixels, with no upper limit.
      out.println("<minLodPixels>64</minLodPixels>");
      out.println("<maxLodPixels>-1</maxLodPixels>");
      out.println("</Lod>");
      out.println("</Region>");

      out.println("<MultiGeometry>");
      out.println("<LineString>");
      out.println("<tessellate>1</tessellate>");
      out.println("<coordinates>");
      // KML coordinates are lon,lat,altitude; repeating topleft at the end closes the outline.
      out.println(topleft.lon +","+ topleft.lat +",4000");
      out.println(topright.lon +","+ topright.lat +",4000");
      out.println(bottomright.lon +","+ bottomright.lat +",4000");
      out.println(bottomleft.lon +","+ bottomleft.lat +",4000");
      out.println(topleft.lon +","+ topleft.lat +",4000");
      out.println("</coordinates>");
      out.println("</LineString>");
      // upper left corner
      out.println(" <Point>");
      out.println(" <extrude>1</extrude>");
      out.println(" <altitudeMode>absolute</altitudeMode>");
      // The marker sits above the outline's altitude, extruded down to the ground at the top-left
      // corner.
      out.println(" <coordinates>"+ topleft.lon  +","+  topleft.lat +",5000</coordinates>");
      out.println(" </Point>");
      out.println("</MultiGeometry>");

      out.println("</Placemark>");
   }

   /** escapes the characters that can't stand as they are in XML text.
     * @param s text to escape
     * @return s with &amp; and &lt; written as entities
     */
   static String xmlescape(String s)
   {
      return(s.replace("&","&amp;").replace("<","&lt;"));
   }

   public boolean contains(Geopos point)
   /** tests, if the coordinates in point are inside of the map */
   {
      // The bounds are inclusive, so with north 48 and south 47 a point at latitude 48.0 is
      // inside.
      if (point.lat>this.north || point.lat<this.south) return(false);
      if (point.lon<this.west || point.lon>this.east) return(false);
      return(true);
   }

   public String toString()
   {
      // The labels always print "N" and "E", even for negative values.
      return(name+" lat: "+north+"N.."+south+"N"+" lon: "+west+"E.."+east+"E");
   }

   public int compareTo(Geomap g)
   {
      // Larger scales sort first, so 100000 comes before 50000; equal scales fall back to name
      // order, which groups equal scales together.
      if (scale<g.scale) return(1);
      if (scale>g.scale) return(-1);
      return(name.compareTo(g.name));
   }
}
