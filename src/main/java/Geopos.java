/**
 * Holds one latitude/longitude pair, built either from numbers or from a "lon,lat" text line, and
 * prints as "latN,lonE".
 */
class Geopos
/** represents a geographic location. Also see toString()
  */
{
   public double lat,lon;

   /**creates a new geopos object
     *@param ilat latitude of the position
     *@param ilon longitude of the position
     */
   public Geopos(double ilat,double ilon)
   {
      this.lat=ilat;
      this.lon=ilon;
   }

   /**creates a new geopos object, converted from a string of longitude and latitude.
     *@param line String in the format "6.7890,1.2345" (longitude, latitude)
     */
   public Geopos(String line)
   {
      // Longitude comes first, as in KML; fields after the second one are ignored.
      String[] s=line.split(",");
      this.lon=Double.parseDouble(s[0]);
      this.lat=Double.parseDouble(s[1]);
   }

   public String toString()
   {
      return(lat+"N"+","+lon+"E");
   }
}
