package ui.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.models.BitmapResult;
import de.dorsatro.campusnet.tuda.R;

import app.background.DiagnosticLog;
import app.background.StudentCardImages;

public class IdentityCardFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private SharedPreferences prefs;
    private SwipeRefreshLayout swipeRefresh;
    private final Handler refreshHandler = new Handler();

    /**
     * The refresh indicator stops on every path except a cached result during a refresh.
     * isCreating is captured when the request starts, not read when the callback runs.
     */
    private void updateIdentityCard(boolean isCreating, BitmapResult result, String error) {
        if (isDetached() || getActivity() == null) {
            // Ignore. //
            swipeRefresh.setRefreshing(false);
        } else if (error == null) {
            if (isCreating || !result.isFromCache) {
                // No pending download, so stop refreshing indicator. //
                swipeRefresh.setRefreshing(false);
            } else {
                // Image download will follow, so keep refreshing indicator. //
                DiagnosticLog.logInfoDetail("IdentityCard", "Keep refreshing indicator alive, image download still pending.");
            }
            // Only a downloaded image resets the timestamp, so the 12-hour check in onStart() counts
            // from the last download, not the last image shown.
            if (!result.isFromCache)
                prefs.edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).apply(); // Store the current time as the timestamp of the last update. //
            ((ImageView) (getView().findViewById(R.id.imageView_student_identity_card)))
                    .setImageBitmap(result.bitmap);

        } else {
            // Error occurred. //
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.alert_too_many_relogs),
                    Toast.LENGTH_LONG).show();
            DiagnosticLog.logSevereDetail("IdentityCard", "Unable to load image 'StudentIdentityCard'. Error: " + error);
        }
    }

    /**
     * Unlike the identity card callback, this never touches the refresh indicator; that one alone
     * decides when it stops.
     */
    private void updateQrCode(ImageView qrCodeOverlay, ImageView smallQrCode, BitmapResult result, String error) {
        if (isDetached() || getActivity() == null) {
            // Ignore. //
        } else if (error == null) {
            // Shares the key with the identity card, so a download of either image resets the same
            // 12-hour clock.
            if (!result.isFromCache)
                prefs.edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).apply(); // Store the current time as the timestamp of the last update. //
            qrCodeOverlay.setImageBitmap(result.bitmap);
            smallQrCode.setImageBitmap(result.bitmap);
        } else {
            // Error occurred. //
            Toast.makeText(getActivity(), getString(R.string.alert_too_many_relogs),
                    Toast.LENGTH_LONG).show();
            DiagnosticLog.logSevereDetail("IdentityCard", "Unable to load image 'QRCode'. Error: " + error);
        }
    }

    private static void showOverlay(LinearLayout identityCardOverlay, View v) {
        identityCardOverlay.setVisibility(View.VISIBLE);
    }

    private static void hideOverlay(LinearLayout identityCardOverlay, View v) {
        identityCardOverlay.setVisibility(View.GONE);
    }

    /**
     * The page comes from the app's bundled assets, so loading it needs no network.
     */
    private void loadIssuerWebView() {
        WebView webView = (WebView) (getView().findViewById(R.id.webview_rotating_head));
        webView.setEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl("file:///android_asset/identity_card_issuer.html");
    }

    /**
     * Identity card and QR code are separate requests; either callback can arrive first.
     */
    private void loadIdentityCard(final boolean isCreating) {
        StudentCardImages.getInstance().getIdentityCard((result, error) -> updateIdentityCard(isCreating, result, error), isCreating);

    }

    private void showEuropeanStudentImage() {
        ImageView stars = (ImageView) (getView().findViewById(R.id.imageview_european_student));
        stars.setImageResource(R.drawable.european_student);
    }

    private void setupSwipeRefresh(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_identity_card);
        swipeRefresh.setOnRefreshListener(this);
    }

    private void loadQrCode(boolean isCreating) {
        // Views are looked up before the request, so the callback writes into these instances even
        // if the lookup would later give other ones.
        ImageView smallQRCode = (ImageView) (getView().findViewById(R.id.imageview_qr_code));
        ImageView qrCodeOverlay = (ImageView) (getView().findViewById(R.id.imageview_qr_code_overlay));
        StudentCardImages.getInstance().getIdentityCardQr((result, error) -> updateQrCode(qrCodeOverlay, smallQRCode, result, error), isCreating);

        final LinearLayout identityCardOverlay = (LinearLayout) (getView().findViewById(R.id.identity_card_overlay));
        // Listeners are set again on every refresh; each assignment replaces the previous one
        // rather than adding to it.
        smallQRCode.setOnClickListener((v) -> showOverlay(identityCardOverlay, v));
        identityCardOverlay.setOnClickListener((v) -> hideOverlay(identityCardOverlay, v));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh when the last update is at least 12 hours old. //
        if (System.currentTimeMillis() - prefs.getLong("IdentityCard_Last_Update", 0) >= 43200000L) {
            // The no-argument Handler posts to the current thread's Looper, so onRefresh() runs on
            // that same thread 500 ms later, unless onStop removes it first.
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IdentityCardFragment.this.onRefresh();
                }
            }, 500L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The delayed refresh needs the view; onStart posts it again while the data is stale.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupSwipeRefresh(view);

        loadIdentityCard(true);
        loadIssuerWebView();

        showEuropeanStudentImage();
        loadQrCode(true);
    }

    @Override
    public void onRefresh() {
        // Turned on before the loads start, because their callbacks may turn it off again.
        swipeRefresh.setRefreshing(true);
        loadIdentityCard(false);
        loadQrCode(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment //
        prefs = CampusNetApplication.getAppContext().getSharedPreferences("campusNet", Context.MODE_PRIVATE);
        return inflater.inflate(R.layout.fragment_identity_card, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // StudentCardImages is a shared singleton, so this clear also affects the transport ticket
        // fragment.
        StudentCardImages.getInstance().clear();
    }
}
