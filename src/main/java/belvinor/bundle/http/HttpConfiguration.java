/*
 * Loads the HTTP server's settings into six integers, one boolean flag and a list of permitted
 * file areas, then fills a static charset-name map. The constructor runs readProperties before
 * getCharacterSets, so failures in either are printed and leave the defaults or partial results in
 * place rather than failing construction. SERVER_NAME and CharacterSets are static, so every
 * instance shares and rewrites them.
 */
package belvinor.bundle.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.service.log.LogService;

/**
 * Server settings come from system properties first, then from the optional file named by
 * belvinor.http.property. A system property always wins over the file.
 */
public class HttpConfiguration {

    /**
     * Index 0 is Sunday, matching the Calendar.DAY_OF_WEEK order minus one.
     */
    public static final String[] DOWS = {
	"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

    public static final String[] MONTHS = {
	"Jan", "Feb", "Mar", "Apr", "May", "Jun",
	"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    public static String SERVER_NAME = "TSUBASA";
    // the name without a version, so that a restarted bundle adds its version only once
    private static final String NAME = SERVER_NAME;
    public static final String version = "HTTP/1.1";
    public static final String CRLF = "\r\n";

    private LogService logService;

    /**
     * Static and filled by each constructor call, so entries from any instance are visible to all.
     */
    public static Hashtable CharacterSets = new Hashtable(20);

    /**
     * Defaults indexed like the names array in readProperties: port, concurrency, timeout,
     * backlog, sessionno, interval.
     */
    private int[] intProp = { 80, 5, 5, 1, 10, 86400 };
    private boolean boolProp = true;
    private String[] permissionArea;

    public HttpConfiguration(LogService logService, String serverInfo) throws Exception {
	this.logService = logService;
	if (serverInfo != null) {
	    // For example, serverInfo "1.0" gives "TSUBASA/1.0"; built from NAME so a second
	    // construction does not append twice.
	    SERVER_NAME = new StringBuffer(NAME).append("/").append(serverInfo).toString();
	}
	try {
	    readProperties();
	    getCharacterSets();
	} catch (Throwable t) {
	    t.printStackTrace();
	}
    }

    public int getPort() {
	return intProp[0];
    }

    public int getConcurrency() {
	return intProp[1];
    }

    public int getTimeout() {
	return intProp[2];
    }

    public int getBacklog() {
	return intProp[3];
    }

    int getSessionNo() {
	return intProp[4];
    }

    int getInterval() {
	return intProp[5];
    }

    boolean getForbidden() {
	return boolProp;
    }

    String[] getPermissionArea() {
	return permissionArea;
    }

    private void readProperties() throws Exception {
	int count = 0;
	String[] names = new String[] {
	    "belvinor.http.port", "belvinor.http.concurrency", "belvinor.http.timeout",
		    "belvinor.http.backlog", "belvinor.http.sessionno", "belvinor.http.interval"
	};
	String[] areaName = new String[] {
		"belvinor.http.forbidden", "belvinor.http.permission.area"
	};
	// Slots 0–5 mark the integer settings, slot 6 the forbidden flag and slot 7 the permission
	// area; count tracks how many of the eight are already set.
	boolean[] flags = new boolean[8];
	boolean sub = Boolean.getBoolean("belvinor.tsubasa.doption");
	String area = null;

	for (int i = 0; i < names.length; i++) {
	    int value = 0;
	    try {
		String work = System.getProperty(names[i]);
		if (work != null) {
		    value = Integer.parseInt(work);
		    // A negative number is only warned about, so the default stays and the file may still
		    // supply the value.
		    if (value < 0) {
			logService.log(LogService.LOG_WARNING, new StringBuffer("HttpConfiguration SystemProperty : ").append(names[i]).append(" illegal value : ").append(value).append(".").toString());
		    } else {
			intProp[i] = value;
			flags[i] = true;
			count++;
		    }
		}
	    } catch (Exception e) {
		// A non-numeric value throws NumberFormatException, which lands here and also leaves the
		// default.
		logService.log(LogService.LOG_ERROR, new StringBuffer("HttpConfiguration SystemProperty( ").append(names[i]).append(" ) get error.").toString(), e);
	    }
	}
	String forbiddenFlag = System.getProperty(areaName[0]);
	if (forbiddenFlag != null && forbiddenFlag.length() > 0) {
	    // Any text other than "true", ignoring case, gives false.
	    boolProp = new Boolean(forbiddenFlag).booleanValue();
	    flags[names.length] = true;
	    count++;
	}
	String perArea = System.getProperty(areaName[1]);
	if (perArea != null && perArea.length() > 0) {
	    area = perArea;
	    flags[names.length + 1] = true;
	    count++;
	}
	// The file is opened only while at least one of the eight settings is still unset.
	if (count < names.length + areaName.length) {
	    String name = System.getProperty("belvinor.http.property");
	    if (name != null) {
		BufferedReader br = null;
		InputStream is = null;
		try {
		    // A malformed URL throws MalformedURLException, an IOException, so it ends in the same
		    // not-found log.
		    URL url = new URL(name);
		    is = url.openStream();
		} catch (IOException e) {
		    // is stays null, which is logged below
		}
		if (is != null) {
		    br = new BufferedReader(new InputStreamReader(is));
		    String work;
		    while ((work = br.readLine()) != null) {
			for (int i = 0; i < names.length; i++) {
			    // Only the first matching unset key is handled per line, then the loop breaks.
			    if (!flags[i] && work.startsWith(names[i])) {
				// This skips the key and the one separator character after it, so
				// "belvinor.http.port=8080" yields "8080".
				work = work.substring(names[i].length() + 1);
				try {
				    int value = Integer.parseInt(work);
				    if (value < 0) {
					logService.log(LogService.LOG_WARNING, new StringBuffer("HttpConfiguration ").append(names[i]).append(" illegal value : ").append(value).append(".").toString());
				    } else {
					intProp[i] = value;
					flags[i] = true;
					count++;
				    }
				} catch (NumberFormatException nfe) {
				    logService.log(LogService.LOG_ERROR, new StringBuffer("HttpConfiguration ").append(names[i]).append(" format error.").toString(), nfe);
				}
				break;
			    }
			}
			if (!flags[names.length] && work.startsWith(areaName[0])) {
			    work = work.substring(areaName[0].length() + 1);
			    // Accepts only 4 or 5 characters, so "true" or "false" pass while "yes" is
			    // rejected; other 4–5 character text still yields false.
			    if (work.length() > 3 && work.length() < 6) {
				boolProp = new Boolean(work).booleanValue();
				flags[names.length] = true;
				count++;
			    } else {
				logService.log(LogService.LOG_WARNING, new StringBuffer("HttpConfiguration ").append(areaName[0]).append(" is illegal format : \"").append(work).append("\".").toString());
			    }
			}
			if (!flags[names.length + 1] && work.startsWith(areaName[1])) {
			    String areaTmp = work.substring(areaName[1].length() + 1);
			    if (areaTmp.length() > 8) {
				// ${name} substitution applies only to the file value, and only when
				// belvinor.tsubasa.doption is true.
				if (sub && areaTmp.indexOf("${") != -1) {
				    String result = checkVariable(areaTmp);
				    if (result != null) {
					area = result;
				    }
				} else {
				    area = areaTmp;
				}
				flags[names.length + 1] = true;
				count++;
			    } else {
				logService.log(LogService.LOG_WARNING, new StringBuffer("HttpConfiguration ").append(areaName[1]).append(" is illegal format : \"").append(areaTmp).append("\".").toString());
			    }
			}
		    }
		    if (br != null) {
			br.close();
		    }
		} else {
		    logService.log(LogService.LOG_ERROR, new StringBuffer("belvinor.http.property (").append(name).append(") is not exists.").toString());
		    logService.log(LogService.LOG_ERROR, "use a default and SystemProperty.");
		}
		if (is != null) {
		    is.close();
		}
	    }
	}
	if (area != null) {
	    setPermissionArea(area, sub);
	}
	// Session number is raised to at least the concurrency, e.g. concurrency 20 and sessionno 10
	// gives 20.
	if (intProp[4] < intProp[1]) {
	    intProp[4] = intProp[1];
	}
    }

    /**
     * Maps lower-case charset names to Java encoding names. Lines of the form "name=value" in the
     * file named by belvinor.http.CharacterSets add to or replace these defaults. A line starting
     * with "=" is ignored.
     */
    public void getCharacterSets() throws Exception {
	// default character sets
	CharacterSets.put("iso-8859-1", "ISO8859_1");
	// Each put replaces an earlier mapping for the same key.
	CharacterSets.put("iso-8859-2", "ISO8859_2");
	CharacterSets.put("iso-8859-3", "ISO8859_3");
	CharacterSets.put("iso-8859-4", "ISO8859_4");
	CharacterSets.put("iso-8859-5", "ISO8859_5");
	CharacterSets.put("iso-8859-6", "ISO8859_6");
	CharacterSets.put("iso-8859-7", "ISO8859_7");
	CharacterSets.put("iso-8859-8", "ISO8859_8");
	CharacterSets.put("iso-8859-8", "ISO8859_8");
	CharacterSets.put("iso-2022-jp", "ISO2022JP");
	CharacterSets.put("iso-2022-jp-2", "ISO2022JP");
	CharacterSets.put("jis_encoding", "ISO2022JP");
	CharacterSets.put("shift_jis", "SJIS");
	CharacterSets.put("x-sjis", "SJIS");
	CharacterSets.put("euc-jp", "EUC_JP");
	CharacterSets.put("utf-8", "UTF8");
	CharacterSets.put("jis-x0201", "JIS0201");
	CharacterSets.put("jis-x0208", "JIS0208");
	CharacterSets.put("jis-x0212", "JIS0212");

	String encoding = System.getProperty("belvinor.http.CharacterSets");
	if (encoding == null) {
	    return;
	}
	BufferedReader br = null;
	InputStream is = null;

	try {
	    URL url = new URL(encoding);
	    is = url.openStream();
	    if (is == null) {
		return;
	    }
	    br = new BufferedReader(new InputStreamReader(is));
	    String work;
	    while ((work = br.readLine()) != null) {
		// Requiring the "=" past position 0 skips lines with an empty key; the value is kept
		// untrimmed.
		if (work.indexOf("=") > 0) {
		    int index = work.indexOf("=");
		    String key = work.substring(0, index);
		    String value = work.substring(index + 1);
		    CharacterSets.put(key.toLowerCase().trim(), value);
		}
	    }
	    if (br != null) {
		br.close();
	    }
	    if (is != null) {
		is.close();
	    }
	} catch (Exception e) {
	    // Any read or URL failure is rewrapped, and the constructor prints it; defaults already
	    // put remain.
	    throw new Exception(new StringBuffer("get Encoding CharacterSet : ").append(e.toString()).toString());
	}
    }

    private String checkVariable(String line) {
	if (line == null) {
	    return null;
	}
	StringTokenizer st = new StringTokenizer(line, ",");
	int count = st.countTokens();
	String data;
	StringBuffer sb = new StringBuffer();

	for (int i = 0; i < count; i++) {
	    data = st.nextToken().trim();
	    int index = data.indexOf("${");
	    String pre;
	    if (index != -1) {
		pre = data.substring(0, index);
		index += 2; // start index of the variable name
		int end = data.indexOf("}", index);
		// A token with "${" but no "}" adds nothing to the result, though its separating comma
		// still follows.
		if (end != -1) {
		    String post = data.substring(end + 1);
		    String value = System.getProperty(data.substring(index, end));
		    String dir;
		    if (value == null) {
			// An unset property falls back to the working directory, with "/x/." trimmed to "/x/".
			dir = new File(".").getAbsolutePath().replace('\\', '/');
			if (dir.endsWith("/.")) {
			    dir = dir.substring(0, dir.length() - 1);
			}
			if (!dir.endsWith("/")) {
			    dir = new StringBuffer(dir).append('/').toString();
			}
		    } else {
			dir = value.replace('\\', '/');
		    }
		    if (!dir.endsWith("/")) {
			dir = new StringBuffer(dir).append("/").toString();
		    }
		    // Avoids a doubled slash when pre already ends in "/" and dir starts with one.
		    if (dir.startsWith("/") && pre.length() > 0 && pre.endsWith("/")) {
			dir = dir.substring(1);
		    }
		    // dir always ends in "/", so a leading slash on post is dropped to avoid "//".
		    if (post.startsWith("/")) {
			post = post.substring(1);
		    }
		    sb.append(new StringBuffer(pre).append(dir).append(post).toString());
		}
	    } else {
		sb.append(data);
	    }
	    // Comma goes between tokens only, not after the last.
	    if (count != i + 1) {
		sb.append(',');
	    }
	}
	return sb.toString();
    }

    private void setPermissionArea(String area, boolean sub) {
	String FILE = "file:///";
	StringTokenizer st = new StringTokenizer(area, ",");
	int count = st.countTokens();
	Vector tmp = new Vector();

	for (int i = 0; i < count; i++) {
	    String line = st.nextToken().trim();
	    if (line.indexOf(FILE) != -1) {
		line = line.substring(FILE.length());
		if (line.indexOf(":") == -1) {
		    line = new StringBuffer("/").append(line).toString();
		}
		if (line.length() > 0) {
		    tmp.addElement(line);
		}
	    } else {
		logService.log(LogService.LOG_WARNING, "belvinor.http.permission.area is illegal format.");
	    }
	}
	// Replaces any earlier list; an input with no valid tokens yields an empty array, not null.
	permissionArea = new String[tmp.size()];
	tmp.copyInto(permissionArea);
    }
}
