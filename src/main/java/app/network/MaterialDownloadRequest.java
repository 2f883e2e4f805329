/*
 * Downloads one material's file. sendRequest builds the encrypted GETEVENTDOWNLOAD URL and
 * registers itself with RequestManager without a Volley request, then runs the HTTPS GET on
 * MaterialDownloadTask. The task passes the response body to parseStream. That method SAX-parses
 * it with a MaterialXmlHandler bound to the target file, stores the file path on the material,
 * persists it and sets AppState.materialsChanged. Failures delete the file and reach
 * RequestManager.handleError as VolleyErrors; a completed download calls handleSuccess with null.
 */
package app.network;

import android.os.AsyncTask;

import app.background.DiagnosticLog;
import app.messages.MaterialDao;
import app.state.AppState;
import de.dorsatro.campusnet.models.Material;

import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class MaterialDownloadRequest extends CampusNetRequest{
    private Material material;
    /**
     * Destination file handed to MaterialXmlHandler; parseStream deletes it on any failure.
     */
    private File file;

    /**
     * Lets a parse failure be turned into InvalidLoginData once per request instance; later parse
     * failures are reported as UnableToParseData unchanged.
     */
    private boolean loginRetried = false;

    public MaterialDownloadRequest(Material material, File file){
        super("GETEVENTDOWNLOAD");
        this.material = material;
        this.file = file;
    }

    @Override
    public Object parseResponse(Map<String, String> headers, String response) {
        DiagnosticLog.logSevereDetail("CNRequestMaterialDownload", "Call to parseResponseString(Map,String)!");
        return null;
    }

    @Override
    public void sendRequest() {
        DiagnosticLog.logFineDetail("Request", "Sending request for GETEVENTDOWNLOAD");
        String cmd = "GETEVENTDOWNLOAD," + CredentialStore.getInstance().get("sessionid") + ",000000," + material.materialId;
        String argument = CustomCrypto.encrypt(CustomCrypto.md5(cmd) + "," + cmd);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ARGUMENTS", "-A" + argument);
        String url = CampusNetVolleyRequest.buildUrl(parameters);
        // Registered with a null Volley request so RequestManager tracks this request while the
        // transfer runs in MaterialDownloadTask.
        RequestManager.getInstance().submitRequest(null, this);
        new MaterialDownloadTask(this).execute(url);
    }


    public Object parseStream(InputStream responseStream) throws RequestException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            MaterialXmlHandler handler = new MaterialXmlHandler(file);
            parser.parse(responseStream, handler);
            // The path is set and persisted only after parsing returns without throwing.
            material.pathAndFilename = file.getAbsolutePath();

            MaterialDao materialDao = new MaterialDao(appContext);
            materialDao.open();
            materialDao.updateMaterial(material);
            materialDao.close();

            // Shared flag signalling that stored materials have changed; set after the database
            // update.
            AppState.materialsChanged = true;

            return null;
        } catch (IOException io) {
            io.printStackTrace();
            file.delete();
            throw new RequestException(RequestException.ErrorCode.UnableToWriteFile);
        } catch(ParserConfigurationException pc){
            pc.printStackTrace();
            file.delete();
            throw new RequestException(RequestException.ErrorCode.UnableToParseData, "ParserConfigurationException :: "+pc);
        } catch(SAXException se){
            se.printStackTrace();
            file.delete();
            throw new RequestException(RequestException.ErrorCode.UnableToParseData, "SAXException :: "+se);
        } catch(Exception ex){
            ex.printStackTrace();
            file.delete();
            // Any other exception whose message contains the ENOSPC text becomes
            // NoSpaceLeftOnDevice, and all remaining ones become UnableToParseData.
            if(ex.getMessage() != null && ex.getMessage().contains("write failed: ENOSPC (No space left on device)"))
                throw new RequestException(RequestException.ErrorCode.NoSpaceLeftOnDevice);
            else
                throw new RequestException(RequestException.ErrorCode.UnableToParseData);
        }
    }

    /**
     * Being a non-static inner class, it calls the outer parseStream directly and reads and writes
     * the outer loginRetried flag.
     */
    private class MaterialDownloadTask extends AsyncTask<String, Void, Void> {

        MaterialDownloadRequest request;

        public MaterialDownloadTask(MaterialDownloadRequest request) {
            this.request = request;
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpsURLConnection connection = null;
            InputStream inStream = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // 45-second connect and read timeouts; a timeout falls into the generic catch and
                // is reported as ServerUnreachable.
                connection.setConnectTimeout(45000);
                connection.setReadTimeout(45000);
                connection.connect();

                int code = connection.getResponseCode();
                // Only status 200 is accepted; any other code, redirects included, is reported as
                // ServerUnreachable together with the received code.
                if (code == HttpsURLConnection.HTTP_OK) {
                    inStream = new BufferedInputStream(connection.getInputStream());
                    parseStream(inStream);
                } else {
                    VolleyError error = new VolleyError(new RequestException(RequestException.ErrorCode.ServerUnreachable,
                            "HTTP Header Response Code is '" + code + "'. Expected Code 200."));
                    RequestManager.getInstance().handleError(request, error);
                    return null;
                }
            } catch (RequestException e) {
                e.printStackTrace();
                // Example: on the first parse failure the error becomes InvalidLoginData and the
                // flag is set; a second parse failure on the same instance stays
                // UnableToParseData.
                if (e.errorCode == RequestException.ErrorCode.UnableToParseData && !loginRetried) {
                    e = new RequestException(RequestException.ErrorCode.InvalidLoginData, "Unable to parse Material Download. Relog and try again.");
                    loginRetried = true;
                }
                VolleyError error = new VolleyError(e);
                RequestManager.getInstance().handleError(request, error);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                VolleyError error = new VolleyError(new RequestException(RequestException.ErrorCode.ServerUnreachable,
                        "Error connection to Server while downloading files. Exception: " + e));
                RequestManager.getInstance().handleError(request, error);
                return null;
            } finally {
                // Runs on every exit, including the early returns in the catch blocks.
                try {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when the try block finished without returning, that is after a 200
            // response and a parseStream call that did not throw.
            RequestManager.getInstance().handleSuccess(request, null);
            return null;
        }
    }

}
