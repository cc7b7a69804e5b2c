/*
 * Runs mapmaster over a temporary tree of made-up maps and checks the KML index it writes. The
 * index holds one folder per directory with its map count and groups maps by scale. It has one
 * placemark with a closed outline per accepted map, and it must still parse as XML when names hold
 * markup characters. Other tests check the usage text when no argument is given, and that scandir
 * writes .cal files but skips the index directory.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class mapmasterTest
{
   @Rule public TemporaryFolder tmp=new TemporaryFolder();

   @Test
   public void indexesTree() throws Exception
   {
      File root=tmp.getRoot();
      GeomapTest.prc(new File(root,"harz.prc"),1200,GeomapTest.block("Harz",100000,51.9,51.6,11.0,10.3));
      GeomapTest.prc(new File(root,"bodensee.prc"),1200,GeomapTest.block("Bodensee Süd",50000,47.8,47.5,9.7,9.0));
      GeomapTest.prc(new File(root,"allgaeu.prc"),1200,GeomapTest.block("Allgäu",50000,47.7,47.4,10.6,10.0));
      GeomapTest.prc(new File(tmp.newFolder("alps"),"zugspitze.prc"),1200,GeomapTest.block("Zugspitze",25000,47.5,47.3,11.1,10.9));
      tmp.newFolder("empty");
      // The names "x<y" and "a&b" need escaping, and the XML parse below fails if they are not
      // escaped.
      tmp.newFolder("x<y");
      GeomapTest.prc(new File(root,"a&b.prc"),1200,"map_idx\nname = 10 = No scale\n");
      GeomapTest.prc(new File(root,"old.MAP"),1200,GeomapTest.block("Old",50000,48,47,9,8));
      // With zero padding this file is under the size limit and is turned down.
      GeomapTest.prc(new File(root,"tiny.prc"),0,GeomapTest.block("Tiny",50000,48,47,9,8));

      mapmaster.dircount=0; // as in a fresh run; dircount is static and other tests move it
      mapmaster.main(new String[]{root.getPath()});

      File index=new File(root,mapmaster.INDEXFILE);
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(index);
      String kml=new String(Files.readAllBytes(index.toPath()),"UTF-8");
      assertTrue(kml.contains("<name>empty (0 maps)</name>"));
      assertTrue(kml.contains("<name>alps (1 maps)</name>"));
      // The 1:100000 group comes before 1:50000, which holds both bodensee and allgaeu.
      assertTrue(kml.matches("(?s).*<name>1:100000 \\(1 maps\\)</name>.*<name>1:50000 \\(2 maps\\)</name>.*"));
      // Splitting gives one more piece than there are tags, so 6 pieces means five placemarks:
      // four scaled maps plus a&b, without old.MAP and tiny.
      assertEquals(6,kml.split("<Placemark>").length);
      assertTrue(kml.contains("<name>bodensee</name>"));
      assertTrue(kml.contains("<td>Bodensee Süd</td>"));
      // KML colors are aabbggrr, so this is opaque red.
      assertTrue(kml.contains("<color>ff0000ff</color>"));
      // The ring runs west-north, east-north, east-south, west-south and repeats the first point
      // to close it, each at altitude 4000.
      assertTrue(kml.contains("\n9.0,47.8,4000\n9.7,47.8,4000\n9.7,47.5,4000\n9.0,47.5,4000\n9.0,47.8,4000\n"));
   }

   @Test
   public void printsUsageWithoutArgument() throws Exception
   {
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      PrintStream console=System.out;
      System.setOut(new PrintStream(out));
      try {
         mapmaster.main(new String[0]);
      }
      finally {
         System.setOut(console);
      }
      assertTrue(out.toString().contains("Usage: mapmaster <directory>"));
      // Without an argument no index file appears in the working directory.
      assertFalse(new File(mapmaster.INDEXFILE).exists());
   }

   @Test
   public void scandirWritesCalFilesAndSkipsIndexDir() throws Exception
   {
      File root=tmp.getRoot();
      File indexdir=tmp.newFolder(mapmaster.INDEXDIR);
      String block=GeomapTest.block("Harz",100000,51.9,51.6,11.0,10.3);
      GeomapTest.prc(new File(root,"harz.prc"),1200,block);
      GeomapTest.prc(new File(indexdir,"copy.prc"),1200,block);
      StringWriter kml=new StringWriter();

      // Only harz counts; the copy inside the index directory is skipped.
      assertEquals(1,mapmaster.scandir(root,new PrintWriter(kml),indexdir));
      // The .cal file holds exactly the text block, without padding or the trailing zero byte.
      assertEquals(block,new String(Files.readAllBytes(new File(indexdir,"harz.cal").toPath()),"ISO-8859-1"));
      assertFalse(kml.toString().contains("copy"));
   }
}
