/*
 * Tests Geomap.create against made-up .prc files, where prc() surrounds a calibration text block
 * with zero bytes and block() builds that text. They check the parsed name, title, scale, corners
 * and center, and that files are turned down on size, extension or content. They also check that
 * keys missing from the block read as zero and that contains() includes the edges. mapmasterTest
 * reuses both static helpers.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeomapTest
{
   @Rule public TemporaryFolder tmp=new TemporaryFolder();

   /** writes a made-up .prc map: padding zero bytes, the text block, a zero byte */
   static File prc(File f,int padding,String block) throws IOException
   {
      // ISO-8859-1 gives one byte per character, so the file size is padding+block.length()+1,
      // which the size tests rely on.
      byte[] text=block.getBytes("ISO-8859-1");
      byte[] data=new byte[padding+text.length+1];
      System.arraycopy(text,0,data,padding,text.length);
      Files.write(f.toPath(),data);
      return(f);
   }

   static String block(String title,long scale,double north,double south,double east,double west)
   {
      return("map_idx\nname = 10 = "+title+"\nscale_map = 6 = "+scale+"\npw_north = 7 = "+north
         +"\npw_south = 7 = "+south+"\npw_east = 7 = "+east+"\npw_west = 7 = "+west+"\n");
   }

   @Test
   public void readsCalibrationBlock() throws IOException
   {
      Geomap gm=Geomap.create(prc(tmp.newFile("harz.prc"),1200,block("Harz",100000,51.9,51.6,11.0,10.3)));
      assertEquals("harz",gm.name);
      assertEquals("Harz",gm.title);
      assertEquals(100000,gm.scale);
      // The north and west values give the top left corner; each corner prints as latitude N, then
      // longitude E.
      assertEquals("51.9N,10.3E 51.9N,11.0E 51.6N,10.3E 51.6N,11.0E",
         gm.topleft+" "+gm.topright+" "+gm.bottomleft+" "+gm.bottomright);
      // The center is the mean of the bounds: (51.9+51.6)/2=51.75 and (11.0+10.3)/2=10.65.
      assertEquals(51.75,gm.center.lat,1e-9);
      assertEquals(10.65,gm.center.lon,1e-9);
      assertEquals(0,gm.angle,0);
   }

   @Test
   public void turnsDownFilesThatAreNotMaps() throws IOException
   {
      String b=block("X",50000,48,47,9,8);
      // With one trailing zero byte these files are 1000 and 1001 bytes long, so 1000 bytes is
      // turned down and 1001 is accepted.
      assertNull(Geomap.create(prc(tmp.newFile("small.prc"),999-b.length(),b)));
      assertNotNull(Geomap.create(prc(tmp.newFile("large.prc"),1000-b.length(),b)));
      // There is no map_idx line.
      assertNull(Geomap.create(prc(tmp.newFile("nomap.prc"),1200,"name = 10 = X\n")));
      // A decimal comma is turned down.
      assertNull(Geomap.create(prc(tmp.newFile("comma.prc"),1200,"map_idx\npw_north = 7 = 47,8\n")));
      // The extension test is case sensitive, and a name that is only ".prc" fails too.
      assertNull(Geomap.create(prc(tmp.newFile("old.MAP"),1200,b)));
      assertNull(Geomap.create(prc(tmp.newFile("noext"),1200,b)));
      assertNull(Geomap.create(prc(tmp.newFile(".prc"),1200,b)));
   }

   @Test
   public void missingPrefixReadsAsZero() throws IOException
   {
      // Here scale_map and pw_south are absent.
      Geomap gm=Geomap.create(prc(tmp.newFile("x.prc"),1200,"map_idx\nname = 10 = X\npw_north = 7 = 48\n"));
      assertEquals(0,gm.scale);
      assertEquals(48,gm.north,0);
      assertEquals(0,gm.south,0);
   }

   @Test
   public void containsIsInclusive() throws IOException
   {
      Geomap gm=Geomap.create(prc(tmp.newFile("x.prc"),1200,block("X",50000,48,47,9,8)));
      // Geopos strings are "lon,lat", so this point lies inside the 8..9 E, 47..48 N box.
      assertTrue(gm.contains(new Geopos("8.5,47.5")));
      // The exact north-east corner still counts as contained.
      assertTrue(gm.contains(new Geopos("9,48")));
      assertFalse(gm.contains(new Geopos("9.5,47.5")));
      assertFalse(gm.contains(new Geopos("8.5,46.9")));
   }
}
