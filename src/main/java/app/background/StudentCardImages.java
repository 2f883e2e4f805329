/*
 * Supplies three student images as bitmaps: the identity card, its QR code and the public
 * transport ticket. Each getter either answers from a stored file only, or looks up a global
 * setting that holds a document template id. It then queries the newest generated document for the
 * stored actor and that template and downloads its image. The image is saved as a JPEG under a
 * fixed file name in the app's files directory and then delivered. On the download path the
 * callback is called first with the stored copy, if one exists, and then with the new image or an
 * error. The single shared instance owns both request objects, and clear cancels them.
 */
package app.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.models.BitmapResult;
import de.dorsatro.campusnet.models.GeneratedDocument;
import de.dorsatro.campusnet.models.GlobalSetting;
import de.dorsatro.campusnet.tuda.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import app.network.AdministrationService;
import app.network.DocumentServiceRequest;
import app.network.ItemCallback;

public class StudentCardImages
{
    /**
     * These three keys are the file names under the app's files directory where the images are
     * stored.
     */
    private final String cardKey = "StudentCardKey";
    private final String qrCodeKey = "StudentQrCodeKey";
    private final String transportKey = "StudentPublicTransportKey";

    private final DocumentServiceRequest<GeneratedDocument> documentStore;
    private final AdministrationService<GlobalSetting> settingStore;

    /**
     * Created on the first getInstance call and then reused, so every caller shares the same two
     * request objects.
     */
    private static StudentCardImages instance = null;

    private StudentCardImages() {
        documentStore = new DocumentServiceRequest<GeneratedDocument>(GeneratedDocument.class);
        settingStore = new AdministrationService<GlobalSetting>(GlobalSetting.class);
    }

    public static StudentCardImages getInstance()
    {
        if (instance == null) {
            instance = new StudentCardImages();
        }

        return instance;
    }

    private boolean fileExists(String name)
    {
        File directory = CampusNetApplication.getAppContext().getFilesDir();
        File file = new File(directory, name);

        return file.exists();
    }

    /**
     * Returns null when the file is missing. BitmapFactory.decodeFile returns null for an
     * unreadable file, so the result may wrap a null bitmap. The result is built with the flag set
     * to true, unlike the one-argument form used for downloaded images.
     */
    private BitmapResult loadBitmap(String name)
    {
        File directory = CampusNetApplication.getAppContext().getFilesDir();
        File file = new File(directory, name);

        if (!file.exists()) {
            return null; // No file: return null rather than fail
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        return new BitmapResult(image, true);
    }

    /**
     * Example: with actorId 42 and template 7, the query becomes
     * "GeneratedDocument?$filter=TargetEntityId eq '42' and DocumentTemplateId eq 7
     * &$top=1&$orderby=Created desc" before the spaces are encoded. A missing actorId yields '-1'.
     * The numbers are passed through Long.toString so that MessageFormat does not insert locale
     * grouping separators. The doubled quotes produce single quotes in the output.
     */
    private String documentQuery(
            long id)
    {
        // Ensure we will get the unique first value
        String query = MessageFormat.format("GeneratedDocument?$filter=TargetEntityId eq ''{0}'' and DocumentTemplateId eq {1} &$top=1&$orderby=Created desc",
                Long.toString(CampusNetApplication.getAppContext().getSharedPreferences("campusNet", Context.MODE_PRIVATE).getLong("actorId", -1)),
                Long.toString(id));

        // A raw space would end the HTTP request line; it is sent encoded.
        return query.replace(" ", "%20");
    }

    /**
     * Example: id 7 gives "GeneratedDocument(7L)/DocumentLink".
     */
    private String documentLinkUrl(long id)
    {
        return MessageFormat.format("GeneratedDocument({0}L)/DocumentLink",
                Long.toString(id));
    }

    /**
     * The settings area comes from a resource, and the setting name is supplied by the caller. The
     * doubled quotes render as single quotes.
     */
    private String globalSettingQuery(String setting)
    {
        String query = MessageFormat.format("GlobalSettings?$filter=GlobalSettingsArea eq ''{0}'' and Name eq ''{1}''",
                CampusNetApplication.getAppContext().getResources().getString(R.string.CN_GlobalSettings_GlobalSettingsArea),
                setting);

        return query.replace(" ", "%20");
    }

    /**
     * The three setting handlers differ only in the file key. Each one reports an error first,
     * then parses the first setting's Value as a long template id. A value that does not parse, or
     * an empty list, ends with an error callback.
     */
    private void onPublicTransportSetting(ItemCallback<BitmapResult> callback, List<GlobalSetting> settings, String error) {
        if (error != null) {
            callback.onResult(null, error);
            return;
        }
        if (settings != null && settings.size() != 0) {
            String value = settings.get(0).Value;
            long id;
            try {
                id = Long.valueOf(value);
            } catch (Exception e) {
                callback.onResult(null, "Cannot convert value to int: " + value);
                return;
            }
            loadDocument(callback, id, transportKey);
            return;
        }
        callback.onResult(null, "No GLSE parameter.");
    }

    private void onIdentityCardSetting(ItemCallback<BitmapResult> callback, List<GlobalSetting> settings, String error) {
        if (error != null) {
            callback.onResult(null, error);
            return;
        }
        if (settings != null && settings.size() != 0) {
            String value = settings.get(0).Value;
            long id;
            try {
                id = Long.valueOf(value);
            } catch (Exception e) {
                callback.onResult(null, "Cannot convert value to int: " + value);
                return;
            }
            loadDocument(callback, id, cardKey);
            return;
        }
        callback.onResult(null, "No GLSE parameter");
    }

    private void onIdentityQrSetting(ItemCallback<BitmapResult> callback, List<GlobalSetting> settings, String error) {
        if (error != null) {
            callback.onResult(null, error);
            return;
        }
        if (settings != null && settings.size() != 0) {
            String value = settings.get(0).Value;
            long id;
            try {
                id = Long.valueOf(value);
            } catch (Exception e) {
                callback.onResult(null, "Cannot convert value to int: " + value);
                return;
            }
            loadDocument(callback, id, qrCodeKey);
            return;
        }
        callback.onResult(null, "No GLSE parameter.");
    }

    /**
     * The image is saved before it is delivered, so a later cached call can find it. When there is
     * no error but also no image, the callback receives null for both.
     */
    private void onDocumentBitmap(ItemCallback<BitmapResult> callback, String name, Bitmap image, String error) {
        if (error == null && image != null) {
            // Keep a copy for later offline use
            saveBitmap(image, name);
            callback.onResult(new BitmapResult(image), null);
            return;
        }
        callback.onResult(null, error);
    }

    /**
     * Only the first document is used; the query already limits the result to the newest one.
     */
    private void onDocuments(ItemCallback<BitmapResult> callback, String name, List<GeneratedDocument> documents, String error) {
        if (error != null) {
            callback.onResult(null, error);
            return;
        }
        if (documents != null && documents.size() != 0) {
            String url = documentLinkUrl(documents.get(0).ID);
            documentStore.fetchImage(url, (image, imageError) -> onDocumentBitmap(callback, name, image, imageError));
            return;
        }
        callback.onResult(null, "TODO: I18N- No Image found!");
    }

    /**
     * When no file exists the callback is never called. A getter called with cached set to true
     * then produces no answer at all.
     */
    private void loadCached(ItemCallback<BitmapResult> callback, String name)
    {
        // Only answers if a stored image exists
        if (fileExists(name)) {
            callback.onResult(loadBitmap(name), null);
        }
    }

    /**
     * The callback may fire twice: once synchronously with the stored image and once later with
     * the downloaded result.
     */
    private void loadDocument(ItemCallback<BitmapResult> callback, long templateId, String name)
    {
        // Deliver the stored image first, then request the latest generated document
        loadCached(callback, name);
        String query = documentQuery(templateId);
        documentStore.fetchList(query, (list, error) -> onDocuments(callback, name, list, error));
    }

    /**
     * Overwrites any earlier file with the same name, using JPEG quality 90. Failures are only
     * logged, and the caller still receives the image. Try-with-resources closes the stream on
     * every path.
     */
    private void saveBitmap(Bitmap image, String name)
    {
        File directory = CampusNetApplication.getAppContext().getFilesDir();
        File file = new File(directory, name);

        try (FileOutputStream stream = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (FileNotFoundException e) {
            DiagnosticLog.logSevere("File not found: " + e.getMessage());
        } catch (IOException e) {
            DiagnosticLog.logSevere("Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Cancels the pending requests on both stores.
     */
    public void clear()
    {
        documentStore.cancel();
        settingStore.cancel();
    }

    /**
     * When cached is true, only the stored file is used and no network request is made. When it is
     * false, the chain runs from the transport ticket setting through to the download.
     */
    public void getPublicTransportTicket(ItemCallback<BitmapResult> callback, boolean cached)
    {
        if (cached) {
            loadCached(callback, transportKey);
            return;
        }
        String query = globalSettingQuery(CampusNetApplication.getAppContext().getResources().getString(R.string.CN_GlobalSettings_Name_PublicTransportTicket));
        settingStore.fetchList(query, (list, error) -> onPublicTransportSetting(callback, list, error));
    }

    public void getIdentityCard(ItemCallback<BitmapResult> callback, boolean cached)
    {
        if (cached) {
            loadCached(callback, cardKey);
            return;
        }
        String query = globalSettingQuery(CampusNetApplication.getAppContext().getResources().getString(R.string.CN_GlobalSettings_Name_IdentityCard));
        settingStore.fetchList(query, (list, error) -> onIdentityCardSetting(callback, list, error));
    }

    public void getIdentityCardQr(ItemCallback<BitmapResult> callback, boolean cached)
    {
        if (cached) {
            loadCached(callback, qrCodeKey);
            return;
        }
        String query = globalSettingQuery(CampusNetApplication.getAppContext().getResources().getString(R.string.CN_GlobalSettings_Name_IdentityCardQR));
        settingStore.fetchList(query, (list, error) -> onIdentityQrSetting(callback, list, error));
    }


}
