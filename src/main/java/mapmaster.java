/*
 * Builds one KML overview file in the given directory by walking it recursively: each subdirectory
 * becomes a nested Folder, and each readable map becomes a Placemark, grouped into Folders by
 * scale. scandir writes straight into the shared PrintWriter in document order, so main must write
 * the header before the walk and close the root elements after it.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Scans through given directory and generates directory structured kml index */

class mapmaster
{
   static String INDEXDIR="_mapmaster";
   static String INDEXFILE="_mapmaster.kml";
   /**
    * Colors are written as rrggbb and swapped to bbggrr at use; directories take them in turn,
    * cycling after six.
    */
   static String[] colors={"ff0000","00ff00","6666ff","00ffff","ff00ff","ffff00"};
   static int dircount=0;

   public static void main(String args[]) throws IOException
   {
      File indexdir=null;
      System.out.println("MapMaster 0.1");
      if (args.length<1) {
         System.out.println("Usage: mapmaster <directory>");
         System.out.println("  mapmaster will scan <directory> recursively for all .prc files");
         System.out.println("  and create a _mapmaster.kml there with a nice overview.");
         return;
      }
      String dirname = args[0];

      // The index lands inside the scanned directory, and an existing one is overwritten.
      PrintWriter kmlindex=new PrintWriter(new File(dirname,INDEXFILE),"UTF-8");
      kmlindex.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      kmlindex.println("<kml xmlns=\"http://earth.google.com/kml/2.0\">");
      kmlindex.println("<Document><name>"+Geomap.xmlescape(dirname)+"</name>");


      // indexdir stays null here, so no .cal files are written.
      scandir(new File(dirname),kmlindex,indexdir);


      kmlindex.println("</Document></kml>");
      kmlindex.close();
   }


   static int scandir(File dir,PrintWriter kmlindex,File indexdir) throws IOException
   {
      // Skips the index directory so its contents are never listed as maps.
      if (dir.getName().compareToIgnoreCase(INDEXDIR)==0) return(0);
      List<Geomap> maps=new LinkedList<Geomap>();
      int mapcount=0;
      // dircount is shared across the recursion and grows only after a subdirectory that holds
      // maps, so an empty one doesn't use up a color.
      String color=colors[dircount%colors.length];
      // convert from rrggbb to the bbggrr order used by kml
      color=color.substring(4,6)+color.substring(2,4)+color.substring(0,2);

      System.out.printf("Scanning directory \"%s\"\n",dir.getPath());

      File[] files=dir.listFiles();
      // first create folders for subdirectories
      if (files!=null) {
         for (File f:files) {
            if (f.isDirectory()) {
               kmlindex.println("<Folder>");
               int num=scandir(f,kmlindex,indexdir);
               // The Folder name is written after its contents because the count is only known
               // once the recursion returns; it counts only maps directly in that subdirectory.
               kmlindex.println("<name>"+Geomap.xmlescape(f.getName())+" ("+num+" maps)</name>");
               kmlindex.println("</Folder>");
               if (num>0) dircount++;
            }
         }
         // then list maps
         for (File f:files) {
            if (f.isFile()) {
               Geomap gm=Geomap.create(f);
               if (gm!=null) {
                  System.out.println("  "+gm);
                  maps.add(gm);
                  mapcount++;
               }
            }
         }
      }
      System.out.printf("Directory \"%s\" has %d maps.\n",dir.getPath(),mapcount);
      // Sorting puts equal scales next to each other, which the grouping loop below needs.
      Collections.sort(maps);

      // now organize the maps in a hierarchy: sorted first by scale, later by name.
      long scale=0;
      int num=0;
      for ( Geomap gm : maps) {
         // A scale change closes the previous scale Folder, naming it with its count, and opens a
         // new one; maps without a scale (0) sort last and stay outside any scale Folder.
         if (gm.scale!=scale) {
            if (scale>0) {
               kmlindex.println("<name>1:"+scale+" ("+num+" maps)</name></Folder>");
            }
            scale=gm.scale;
            num=0;
            if (scale>0) kmlindex.println("<Folder>"); // open folder for each scale
         }

         gm.printPlacemark(kmlindex,indexdir,color);
         num++;
         kmlindex.println();

         if (indexdir!=null) {
            // A .cal file with the raw calibration text is written only when an index directory is
            // given.
            PrintWriter calfile=new PrintWriter(new File(indexdir,gm.name+".cal"),"ISO-8859-1");
            calfile.write(gm.calstring);
            calfile.close();
         }
      }

      if (scale>0) {
        // The last open scale Folder is closed here, since the loop only closes a Folder when the
        // scale changes.
        kmlindex.println("<name>1:"+scale+" ("+num+" maps)</name></Folder>");
      }
      // Returns only this directory's own maps, not those in its subdirectories.
      return(mapcount);
   }
}
