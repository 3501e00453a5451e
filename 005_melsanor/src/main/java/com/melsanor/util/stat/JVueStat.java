/*
 * Command-line entry point that reads a license usage log, counts users per cheapest covering
 * product and prints the result. parseArgs sets the static options first, then main runs the
 * report unless no valid input file was given. In continuous mode the LicUsageStat is saved after
 * each run to a file named by the SHA-1 of the input path under the user's home directory. The
 * next run restores it and resumes reading from the saved character offset, so only new log lines
 * are added to the stored users.
 */
package com.melsanor.util.stat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JVueStat {
	//constants for stat type
	static public final int STAT_NONE = 0;
	static public final int STAT_LICUSAGE = 1;
	static public final int STAT_ALL = 2;
	
	//static vars
	static int statType = STAT_ALL;
	static String pathInputFile = null;
	static String pathProductFile = null;
	static boolean bContinuousMode = false;
	
	//main function
	public static void main(String[] args) {
		parseArgs(args);
		// STAT_NONE matches no case, so nothing runs.
		switch(statType) {
		case STAT_LICUSAGE :
		case STAT_ALL :
			doLicUsageStat();
			break;
		}
	}
	
	static void doLicUsageStat() {
		String strProduct = null;
		// When no product file is given or it cannot be read, strProduct stays null and
		// LicUsageStat falls back to its built-in product list.
		if(pathProductFile != null){
			strProduct = readTextFiletoString(pathProductFile);
		}
		File sfile = new File(getStatStorageFile(pathInputFile));
		LicUsageStat st = new LicUsageStat(strProduct);
		if(bContinuousMode) {
			//try see if we had a saved state, load it if there is one
			if(sfile.exists()) {
				try {
					ObjectInputStream o = new ObjectInputStream(
							new FileInputStream(sfile));
					// A restored object replaces the one just built, so its saved product list
					// wins over any -p file given on this run; on a read error the fresh object,
					// with offset 0, is kept and the log is parsed from its start.
					st = (LicUsageStat)o.readObject();
					o.close();
				}
				catch(IOException e) {
					System.out.println("IO exception while restore LicUsage stats data from file");
				}
				catch(java.lang.ClassNotFoundException e) {
					System.out.println("calls not found exception while restore LicUsage stats data from file");
				}
			}
			st.parseUsageLog(pathInputFile, st.getLastPos());
			st.reportUsageStat();
			//store current state
			try {
				FileOutputStream fos = null;
				ObjectOutputStream oos = null;
				// The old state file is replaced by a new one holding only the current object.
				if(sfile.exists())
					sfile.delete();
				sfile.createNewFile();
				fos = new FileOutputStream(sfile);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(st);
				oos.close();
			}
			catch(IOException e) {
				System.out.println("IO exception while save LicUsage stats data to file");
			}
		}
		else {
			// Without -c no state is read or written and the whole log is parsed from offset 0.
			st.parseUsageLog(pathInputFile);
			st.reportUsageStat();
		}
	}
	
	static void showHelpInfo() {
		System.out.println("\nUsage: jVueStat [-options] <path to the input file>");
		System.out.println("where options include:");
		System.out.println("\t -c\r\n\t\tRun the utility in continuous mode.");
		System.out.println("\t -p<path to product file>\r\n\t\tSpecify the file that contains the product information.");
	}
	
	/**
	 * Options are case-insensitive except -p, which must be lowercase and is followed directly by
	 * the path, as in -pproducts.txt. Any other argument is taken as the input path, so the last
	 * one wins.
	 */
	static void parseArgs(String[] args) {
		for(int i=0; i<args.length; i++) {
			if(args[i].equalsIgnoreCase("-u") ||
					args[i].equalsIgnoreCase("-l"))
				statType = STAT_LICUSAGE;
			else if(args[i].equalsIgnoreCase("-a"))
				statType = STAT_ALL;
			else if(args[i].equalsIgnoreCase("-c"))
				bContinuousMode = true;
			else if(args[i].startsWith("-p")) {
				String productPath = args[i].substring(2);
				if(productPath != null && productPath.length() > 0)
					pathProductFile = productPath;
			}
			else {
				String filePath = args[i];
				if(filePath != null && filePath.length() > 0)
					pathInputFile = filePath;
			}
		}
		// A missing or nonexistent input path sets STAT_NONE so main skips the report.
		if(args.length == 0 ||
				pathInputFile == null ||
				!(new File(pathInputFile)).exists()) {
				System.out.println("No valid input file was specified.");
				showHelpInfo();
				statType = STAT_NONE;
			}
	}
	
	/**
	 * Reads the file in 1024-char chunks and returns its whole text, or null after printing a
	 * message when it is missing or unreadable.
	 */
	public static String readTextFiletoString(String filePath) {
		try {
			StringBuffer fileData = new StringBuffer(1024);
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) > -1){
				fileData.append(buf, 0, numRead);
			}
			reader.close();
			return fileData.toString();
		}catch(FileNotFoundException e){
			System.out.print("Can not find file " + filePath);
		}catch(IOException e){
			System.out.print("IO Exception while reading file " + filePath);
		}
		return null;
	}
	
	/**
	 * The name depends only on the path string, so the same log reached by a relative and an
	 * absolute path gets two separate state files.
	 */
	public static String getStatStorageFile(String filePath) {
		String strDir = getStatStorageDir();
		String strHashedName = SHA1Hash(filePath);
		return strDir + File.separator + strHashedName + ".sta";
	}
	
	public static String getStatStorageDir() {
		String strDir = System.getProperty("user.home");
		strDir = strDir + File.separator + "AutoVue" + File.separator + "Stats";
		File dir = new File(strDir);
		// mkdirs also creates missing parents such as the AutoVue folder.
		if(!dir.exists() || !dir.isDirectory())
			dir.mkdirs();
		return strDir ;
	}
	
	/** <p>FUNCTION:        SHA1Hash</p>
	 *  <p>DESCRIPTION:     Hashes the string with the SHA-1 digest and returns it as hex</p>
	 *  @param S:          String;
	 *  @return var:       String
	 */
	private static String SHA1Hash(String S)
	{
		byte[] VB =  new byte[40];
		try
		{
			MessageDigest sd = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 gives one byte per char, so S.length() is the full byte count; chars
			// outside that set are encoded as '?'.
			sd.update(S.getBytes("iso-8859-1"),0,S.length());
			// The 20-byte SHA-1 digest becomes a 40-char hex name.
			VB =  sd.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			System.out.println("SHA-1 Hashing Algorithm is not supported " + e);
		}
		catch (UnsupportedEncodingException e1)
		{
			System.out.println("iso-8859-1 Encoding is not supported " + e1);
		}
		return dumpHexToString(VB);
	}

	/** <p>FUNCTION:        dumpHexToString</p>
	 *  <p>DESCRIPTION:     Convert the bytes to a lowercase hex String</p>
	 *  @param bts:        byte;
	 *  @return var:       String
	 */
	private static String dumpHexToString(byte[] bts)
	{
		StringBuffer sbuf = new StringBuffer();
		char ch = ' ';

		for (int i = 0; i < bts.length; i++)
		{
			// The mask undoes the sign extension of a negative byte: for 0xAF (-81), the shift
			// gives 0x0FFFFFFA and the mask leaves 0xA.
			int s = (bts[i] >>> 4) & 0x0f;

			// The first pass emits the high nibble and the second the low one, so 0xAF becomes
			// "af".
			for (int j = 0; j < 2; j++)
			{
				if (0 <= s && s <= 0x9)
				{
					// 0x30 is '0', so values 0 to 9 map to digits, while 10 to 15 map to 'a' to
					// 'f' below.
					ch = (char) (0x30 + s);
				}
				else
				{
					ch = (char) ('a' + (s - 0x0a));
				}

				sbuf.append(ch);
				s = bts[i] & 0x0f;
			}
		}

		return sbuf.toString();
	}
	
	/**
	 * Single print point that LicUsageStat uses for its report lines.
	 */
	public static void output(String str){
		System.out.println(str);
	}
	
}
