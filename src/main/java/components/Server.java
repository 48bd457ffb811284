/*
 * Connects to a remote job server over HTTP with Apache HttpClient. setServerInfos probes the main
 * server with checkServer, posts the configured token through postServer, and stores three further
 * service addresses in TSSGui once each of them has also been probed. postServer builds a
 * multipart body from a map of part kinds ("file", "log", "string") to name/value maps, sends it,
 * and hands the reply to parseJson, which fills only the keys the caller asked for. Each request
 * creates its own client and shuts its connection manager down in a finally block, so no
 * connection is shared between calls; failures are written to stderr and signalled by false or
 * null.
 */
package components;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NoRouteToHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import tools.Utils;

public class Server {
    // Help characters
    public static String newline = TSSGui.getNewline();

    /**
     * Set the server information from TSSAR main server by
     * connecting to it <server>. The information is loaded from <server>
     * as a jsonObject.
     * @param server
     * @return True on success.
     */
    public static boolean setServerInfos(String server) {
        if (!checkServer(server)) {
            System.err.println("Server not running or could not connect. "+server);
            return false;
        }
        // The outer key tells postServer how to encode each entry: "string" sends the token as a
        // plain text part named "token".
        Map<String, HashMap<String,String>> tmpMap = new HashMap<String, HashMap<String,String>>();
        HashMap<String,String> tmp = new HashMap<String,String>();
        tmp.put("token", TSSGui.getConfig());
        tmpMap.put("string", tmp);
        // parseJson keeps only these keys; any other key in the reply is logged and dropped.
        String[] keys = {"status", "latestclientversion", "token", "NCBI_URI", "TSSAR_URI", "ERROR_URI"};
        tmp = postServer(server, tmpMap, keys);
        /*
        status 3 - name value pairs are:
        "status": "3", "NCBI_URI": "url", "TSSAR_URI": "url" "ERROR_URI": "url", "token": "id"
        status -10 - name value pairs are:
        "status": "-10"
         */
        if (tmp != null) {
            // Long.parseLong throws NumberFormatException unless the value is a plain integer, and
            // nothing in this method catches it, so the exception reaches the caller.
            if (Long.parseLong(tmp.get("latestclientversion")) > TSSGui.getVersion()) {
                PopUp.showInfo(null, "New TSSAR-Client update", "You currently using an outdated version of the TSSAR-Client.", "Download a new version at: " + TSSGui.getServer());
            }
            // Only status "3" can lead to true; "-10" and any other status return false without
            // touching TSSGui.
            if (tmp.get("status").equals("3")) {
                // All three addresses must be present, non-empty and answer a GET before any of
                // them is stored, so this call never sets only part of them.
                if (tmp.containsKey("NCBI_URI") && tmp.containsKey("TSSAR_URI") && tmp.containsKey("ERROR_URI") &&
                        !(tmp.get("NCBI_URI").equals("")) && !(tmp.get("TSSAR_URI").equals("")) && !(tmp.get("ERROR_URI").equals(""))  &&
                        checkServer(tmp.get("NCBI_URI")) && checkServer(tmp.get("TSSAR_URI")) && checkServer(tmp.get("ERROR_URI"))) {
                    TSSGui.setNCBIServer(tmp.get("NCBI_URI"));
                    TSSGui.setDataServer(tmp.get("TSSAR_URI"));
                    TSSGui.setErrorServer(tmp.get("ERROR_URI"));
                } else {
                    System.err.println("missing server info: " + tmp.get("NCBI_URI") + " " + tmp.get("TSSAR_URI") + " " + tmp.get("ERROR_URI"));
                    return false;
                }
            }
            else if(tmp.get("status").equals("-10")) {
                System.err.println("No token provided!");
                return false;
            }
            else {
                System.err.println("Should never happen!");
                return false;
            }
            return true;
        }
        // postServer returns null when the request fails, the HTTP code is not 200 or the status
        // is not recognised.
        return false;
    }

    /**
     * Check given server address <server> for availability.
     * @param server
     * @return True if server address is available.
     */
    public static boolean checkServer(String server) {
        // The server counts as available if any response arrives, because the HTTP status code is
        // never inspected; only an exception, such as an unreachable host or an unusable URL,
        // gives false.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet httpget = new HttpGet(server);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Closing the content stream releases the connection before the manager is shut
                // down.
                InputStream instream = entity.getContent();
                instream.close();
            }
            return true;
        } catch (Exception e) {
            if (e instanceof NoRouteToHostException) {
                System.err.println("No route to host found: " + e.getMessage() + e.getStackTrace());
            }
            else if (e instanceof IllegalStateException) {
                System.err.println("The given server >" + server + "< is not working!" + e.getMessage() + e.getStackTrace());
            }
            else {
                System.err.println("Not proper handeled exception: " + e.getMessage() + e.getStackTrace());
            }
            return false;
        }
        finally {
            // Runs on both the success and the failure path, so each probe frees its connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * post the given <parameterMap> of <server> and return
     * a response as hash map, listing only keys under <keys>.
     * @param server
     * @param m
     * @param keys
     * @return List of the server response.
     */

    public static HashMap<String, String> postServer(String server, Map<String, HashMap<String, String>> m, String[] keys) {
        // The reply is parsed before the HTTP code is checked, so the returned map is non-null
        // only on code 200 with a recognised "status" value.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(server);
            MultipartEntity mpEntity = new MultipartEntity();
            // TreeSet sorts the kinds and the part names, so parts are added in a fixed order: all
            // "file" parts, then "log", then "string", each group alphabetically by part name.
            Set<String> level1 = new TreeSet<String>(m.keySet());
            for (String stringType : level1) {
                Set<String> level2 = new TreeSet<String>(m.get(stringType).keySet());
                for (String key : level2) {
                    if (stringType.equals("file")) {
                        File old = new File(m.get(stringType).get(key));
                        String filename = old.getName();
                        // Keeps the name from its first underscore on, e.g. "plus_1.bam" becomes
                        // "library_1.bam"; a name without an underscore makes indexOf return -1,
                        // substring throws, and the catch below returns null.
                        filename = "library" + filename.substring(filename.indexOf('_'));
                        // The directory is found by removing the file's name from its canonical
                        // path, so the renamed copy sits next to the original.
                        String newFilePath = old.getCanonicalPath().replace(old.getName(), "") + filename;
                        File neu = new File(newFilePath);
                        // The copy is removed when the JVM exits, not after the upload.
                        neu.deleteOnExit();
                        if (Utils.copyFile(old, neu)) {
                            mpEntity.addPart(key, new FileBody(neu, "binary/octet-stream"));
                            System.out.println(neu.getCanonicalPath() + "\t" + key);
                        } else {
                            System.err.println("Could not copy file " + old.getCanonicalPath() + " to " + neu.getCanonicalPath() + "This is necessary to communicate with the server.");
                            return null;
                        }
                    } else if (stringType.equals("log")) {
                        // "log" entries upload the named file as it is, without renaming or
                        // copying.
                        mpEntity.addPart(key, new FileBody(new File(m.get(stringType).get(key)), "binary/octet-stream"));
                    } else if (stringType.equals("string")) {
                        System.out.println(m.get(stringType).get(key) + "\t" + key);
                        mpEntity.addPart(key, new StringBody(m.get(stringType).get(key)));
                    } else {
                        // Any other kind aborts the whole request; the catch below turns it into
                        // null.
                        throw new Exception("stringType not handeled Exception in Server.java!");
                    }
                }
            }
            httppost.setEntity(mpEntity);
            System.out.println("executing request " + httppost.getRequestLine());
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            // The body is read here whatever the status code, so an error page is parsed too
            // before being discarded.
            HashMap<String, String> jsonMap = parseJson(response, keys);
			/*
			Handle server outputs:
			status 2, 1, 0, -1, -2, -3 all have:
			"status": "...", "email": "...", "dataDirHTML": "..."
			status -4 - name value pairs are:
			"status": "-4", "correct_file_number": "4", "given_file_number": "23"
			status -5 - name value pairs are:
			"status": "-5", "correct_md5sums": "array", "given_md5sums": "array"
			 */
            System.out.println("Print complete jsonMap:");
            // Sort jsonMap keys
            Set<String> level3 = new TreeSet<String>(jsonMap.keySet());
            for (String key : level3) {
                System.out.println("key: " + key + " value: " + jsonMap.get(key));
            }

            // With code 200, each known "status" value is logged and the map is returned; an
            // unknown value gives null.
            if (resEntity != null && response.getStatusLine().getStatusCode() == 200) {
                if (jsonMap.get("status").equals("3")) {
                    // Everything fine, server is running
                    System.out.println("Everything OK, server is running!");
                } else if (jsonMap.get("status").equals("2")) {
                    // Everything fine, job has been submitted
                    System.out.println("Everything OK, job has been submitted without annotation!");
                } else if (jsonMap.get("status").equals("1")) {
                    // Everything fine, job has been submitted
                    System.out.println("Everything OK, job has been submitted with annotation!");
                } else if (jsonMap.get("status").equals("0")) {
                    // The server could not find the given NCBI id
                    System.out.println("Requested NCBI accession was not found in DB!");
                } else if (jsonMap.get("status").equals("-1")) {
                    // The NCBI id was invalid
                    System.out.println("Requested NCBI accession was syntactically invalid!");
                } else if (jsonMap.get("status").equals("-2")) {
                    // The email address was missing
                    System.out.println("Email address was not provided!");
                } else if (jsonMap.get("status").equals("-3")) {
                    // The genome size was missing and could not be determined
                    System.out.println("GenomeSize was not provided and could not be automatically determined from NCBI accession");
                } else if (jsonMap.get("status").equals("-4")) {
                    // The number of files was invalid
                    System.out.println("Number of uploaded files is != 4!");
                } else if (jsonMap.get("status").equals("-5")) {
                    // The MD5sums of the uploaded files were not correct
                    System.out.println("MD5SUM of uploaded files did not match");
                } else {
                    System.err.println("Should never happen!" + response.getStatusLine().getStatusCode() + response.toString());
                    return null;
                }
                // Consuming the entity makes sure its stream is fully read and released before the
                // map is returned.
                EntityUtils.consume(resEntity);
            } else if (response.getStatusLine().getStatusCode() == 400) {
                System.err.println("Bad request server error! " + response.getStatusLine().getStatusCode() + response.toString());
                return null;
            } else if (response.getStatusLine().getStatusCode() == 404) {
                System.err.println("Server error! " + response.getStatusLine().getStatusCode() + response.toString());
                return null;
            } else {
                System.err.println("Should never happen! " + response.getStatusLine().getStatusCode() + response.toString());
                return null;
            }
            return jsonMap;
        } catch(Exception e) {
            // NoRouteToHostException is also an IOException, so after this message the IOException
            // branch logs it again and returns null.
            if (e instanceof NoRouteToHostException) {
                System.err.println("No route to host found: " + e.getMessage());
            }
            if (e instanceof FileNotFoundException) {
                System.err.println("File not found exception: " + e.getMessage());
                return null;
            }
            if (e instanceof IOException) {
                System.err.println("I/O exception: " + e.getMessage());
                return null;
            }
            if (e instanceof IllegalStateException) {
                System.err.println("Illegal State Exception: " + e.getMessage());
                return null;
            }
            System.err.println("Unknown exception: " + e.getMessage());
            return null;
        }
        finally {
            // Runs after every return above, including the early returns inside the loop.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * get data from response in form of comma separated
     * "key":"value" pairs, e.g. "status":"5","ncbi":"...","email":"...".
     * Only keys listed in <keys> are stored.
     * @param response	- Response from server
     * @param keys - keys to use
     * @return List of the response content.
     */
    public static HashMap<String, String> parseJson(HttpResponse response, String[] keys) {
        // Pre-filling the map with the requested keys defines which keys may be accepted; the loop
        // only overwrites keys that are already present.
        HashMap<String, String> jsonMap = new HashMap<String, String>();
        Utils.addToHashMap(keys, jsonMap);
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String output;
            Pattern pattern = Pattern.compile("(^\\s*\"?([^:]*)\"?\\s?:\\s?(.*),?)");
            while ((output = br.readLine()) != null) {
                // Splitting on commas lets a single-line reply such as
                // {"status":"3","token":"abc"} become {"status":"3" and "token":"abc"}; a value
                // that itself contains a comma is cut into pieces.
                String[] lines = output.split(",");
                for (int i = 0; i < lines.length; i++) {
                    // Removes quotes, braces and a trailing comma, turning {"status":"3" into
                    // status:3 before matching.
                    lines[i] = lines[i].replaceAll("(\"|,$|\\{|\\})", "");
                    Matcher matcher = pattern.matcher(lines[i]);
                    if (matcher.find()) {
                        if (jsonMap.containsKey(matcher.group(2))) {
                            jsonMap.put(matcher.group(2), matcher.group(3));
                        } else {
                            System.err.println("Key not in map: " + matcher.group(2) + " " + matcher.group(3));
                        }
                    } else {
                        System.err.println("Ignored line in response content: " + lines[i]);
                    }
                }
            }
        } catch (Exception e) {
            if (e instanceof IllegalStateException){
                System.err.println("IllegalStateException in Server.parseJson: " + e.getMessage());
            }
            else if (e instanceof IOException) {
                System.err.println("IllegalStateException in Server.parseJson: " + e.getMessage());
            }
            else {
                System.err.println("IllegalStateException in Server.parseJson: " + e.getMessage());
            }
        }
        // If reading fails part-way, the map still holds every value matched before the error.
        return jsonMap;
    }
}
