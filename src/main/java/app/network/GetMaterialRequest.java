/*
 * Fetches the material list for one reference object and mirrors it into the local database.
 * sendRequest submits the encrypted GETMATERIAL command. parseResponse walks the XML reply with a
 * pull parser inside one database transaction: it updates rows whose material id is already
 * stored, inserts new ones and, at the end, deletes stored rows that the reply no longer lists. On
 * success it writes a per-object last-update timestamp into preferences, and any exception
 * surfaces as UnableToParseData.
 */
package app.network;

import app.background.DiagnosticLog;
import app.messages.DatabaseManager;
import app.messages.MaterialDao;
import de.dorsatro.campusnet.models.Material;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetMaterialRequest extends CampusNetRequest {
    /**
     * Together with referenceObjectType, this names the object whose materials are synced; both
     * are copied onto every parsed Material and are part of the timestamp key.
     */
    private String referenceObjectId;
    private String referenceObjectType;

    public GetMaterialRequest(String referenceObjectId, String referenceObjectType) {
        super("GETMATERIAL");
        this.referenceObjectId = referenceObjectId;
        this.referenceObjectType = referenceObjectType;
    }

    @Override
    public Object parseResponse(Map<String, String> headers, String response) throws RequestException {
        MaterialDao materialDao = new MaterialDao(appContext);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            InputStream responseStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            parser.setInput(responseStream, "UTF-8");
            int event;
            // Holds the most recent start or end tag name; TEXT events use it to decide which
            // Material field the text fills.
            String name = "";
            Material material = null;

            materialDao.open();
            DatabaseManager.getInstance(appContext).beginTransaction();
            // Read inside the transaction before parsing starts; each stored material matched by
            // the reply is removed from this list, so whatever is left after the loop is deleted.
            List<Material> oldMaterials = materialDao.getMaterials(referenceObjectId, referenceObjectType);
            while ((event = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Each eventMaterial start tag begins a fresh Material; text seen before
                        // the first one is ignored because material is still null.
                        if (name.equals("mgns1:eventMaterial")) {
                            material = new Material();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // A finished material is matched against stored rows by materialId.
                        // Example: stored A and B, reply lists B and C, so B is updated, C
                        // inserted, and A deleted after the loop.
                        if (name.equals("mgns1:eventMaterial") && material != null) {
                            material.referenceObjectID = referenceObjectId;
                            material.referenceObjectType = referenceObjectType;
                            boolean alreadyStored = false;
                            for (Material old : oldMaterials) {
                                if (old.materialId.equals(material.materialId)) {
                                    alreadyStored = true;
                                    materialDao.updateMaterial(material);
                                    // The removal inside the for-each is followed at once by
                                    // break, so the iterator is not advanced after the list
                                    // changes.
                                    oldMaterials.remove(old);
                                    break;
                                }
                            }
                            if (!alreadyStored) {
                                materialDao.insertMaterial(material);
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText().trim();
                        // Whitespace between tags trims to an empty string and is skipped, so it
                        // cannot overwrite a field that was already filled.
                        if (material != null && text != null && text.length() > 0) {

                            switch (name) {
                                case "mgns1:materialID":
                                    material.materialId = text;
                                    break;
                                case "mgns1:fileName":
                                    // All whitespace is stripped, not only at the ends, e.g.
                                    // "Lecture 01.pdf" becomes "Lecture01.pdf".
                                    text = text.replaceAll("\\s+", "");
                                    material.filename = text;
                                    break;
                                case "mgns1:description":
                                    material.description = text;
                                    break;
                                case "mgns1:url":
                                    if (!text.contains("://"))
                                        text = "http://" + text;
                                    material.link = text;
                                    break;
                                case "mgns1:materialCategory":
                                    material.category = text;
                                    break;
                                case "mgns1:subject":
                                    material.subject = text;
                                    break;
                            }
                        }
                        break;
                }
                // Advancing at the end of the loop means the first event examined is the parser's
                // initial START_DOCUMENT, which matches no case.
                parser.next();
            }
            for (Material oldMat : oldMaterials) {
                materialDao.deleteMaterial(oldMat.materialId);
            }
            // Marked successful only after every insert, update and delete; an exception before
            // this point leaves the transaction unmarked when finally ends it.
            DatabaseManager.getInstance(appContext).setTransactionSuccessful();
            //Set Timestamp for Lastupdate
            preferences.edit().putLong("Material_Last_Update_" + referenceObjectId + "_" + referenceObjectType, System.currentTimeMillis()).apply();
        } catch (Exception ex) {
            // Every failure, including database and encoding errors, is reported as
            // UnableToParseData carrying the original message.
            ex.printStackTrace();
            throw new RequestException(RequestException.ErrorCode.UnableToParseData, "Error while parsing: " + ex.getLocalizedMessage());
        } finally {
            // Runs on both the success and the failure path, ending the transaction and closing
            // the DAO.
            DatabaseManager.getInstance(appContext).endTransaction();
            materialDao.close();
        }
        // The work is the database side effect, so callers receive null.
        return null;
    }

    @Override
    public void sendRequest() {
        DiagnosticLog.logFineDetail("Request", "Sending request for GETMATERIAL");
        // The type comes before the id in the command, the reverse of the constructor's parameter
        // order.
        String cmd = "GETMATERIAL," + CredentialStore.getInstance().get("sessionid") + ",000000," + referenceObjectType + "," + referenceObjectId;
        String argument = CustomCrypto.encrypt(CustomCrypto.md5(cmd) + "," + cmd);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ARGUMENTS", "-A" + argument);
        String url = CampusNetVolleyRequest.buildUrl(parameters);
        CampusNetVolleyRequest request = new CampusNetVolleyRequest(this, url);
        RequestManager.getInstance().submitRequest(request, this);
    }
}
