package com.melsanor.util;

public class UrlParsing {
  public static final String ARCHIVEINDEX = ".archiveindex=";
  //when rendition files go into package files, add this at end of the file.
  private static final String RENDITION_SUFFIX = ".rendition";


  public static boolean isArchiveFile(String url)
  {
    // A match at position 0 doesn't count, because a base file name must come before the marker.
    if(url.indexOf(ARCHIVEINDEX) > 0)
      return true;
    else
     return false;
  }

  public static String getArchiveBaseFile(String url){
    int index = url.indexOf(ARCHIVEINDEX);
    if(index > 0 )
    {
     return url.substring(0, index);
    }
    else
     return url;
  }

  /**
    gets the archive index number encoded after the last .archiveindex= in the url,
    e.g. *.archiveindex=3 or *.archiveindex=3.ext

    A -1 response means the file was not an indexed archive file.
  */

  
  public static int getArchiveIndex(String url){
    // The last marker is used, so the index comes after any nested markers.
    int index = url.lastIndexOf(ARCHIVEINDEX);
    if(index > 0)
    {
      String archivenum = url.substring(index+ARCHIVEINDEX.length(), url.length());
      // Anything after the first following '.' is dropped, so "x.archiveindex=3.ext" gives 3.
      if(archivenum.indexOf(".") > 0)
        archivenum = archivenum.substring(0, archivenum.indexOf("."));
      //Now you have the archive file id number.
      return Integer.parseInt(archivenum);
    }
    else
    {
        return -1;
    }
  }

  
  /** appends the archive index to the given url.
  */
  public static String addArchiveIndex(String basePackageFileUrl, int index){
  return basePackageFileUrl+ARCHIVEINDEX + index;
  }


  /**
  *returns the name of the rendition file for the given name
  * @param renditionName the base name
  */
   public static String getRenditionFile(String renditionName){
   return renditionName+RENDITION_SUFFIX;
  }

  public static boolean isPackageFileRendition(String renditionName){
    if(renditionName.endsWith(RENDITION_SUFFIX))
     return true;
   return false;
  }

   public static String getRenditionBaseFile(String renditionName)
  {
    // The first place the suffix appears is used, not only a suffix at the very end.
    int index = renditionName.indexOf(RENDITION_SUFFIX);
    if(index > 0 )
    {
     return renditionName.substring(0, index);
    }
    else
     return null;
  }
}
