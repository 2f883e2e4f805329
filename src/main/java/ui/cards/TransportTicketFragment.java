package ui.cards;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.models.BitmapResult;
import de.dorsatro.campusnet.tuda.R;

import app.background.DiagnosticLog;
import app.background.MainNavigator;
import app.background.ReversibleInterpolator;
import app.background.StudentCardImages;

public class TransportTicketFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private ObjectAnimator animator;
    private SwipeRefreshLayout swipeRefresh;

    private SharedPreferences prefs;
    private final Handler refreshHandler = new Handler();

    private MainNavigator callback;

    /** Used when the system recreates the fragment; the navigator is then its activity. */
    public TransportTicketFragment() {
    }

    public TransportTicketFragment(MainNavigator callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null)
            callback = (MainNavigator) context;
    }

    private void onNavigateBack(View v) {
        callback.resetToFirstPage();
    }

    /**
     * Same rule as the identity card: the indicator stays on only for a cached result during a
     * refresh, when a download result is still to come.
     */
    private void updateTransportTicket(boolean isCreating, BitmapResult result, String error) {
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
            // Uses its own key, so the ticket and the identity card follow separate 12-hour
            // clocks. Only a downloaded ticket counts as an update; a stored copy does not.
            if (!result.isFromCache)
                prefs.edit().putLong("TransportTicket_Last_Update", System.currentTimeMillis()).apply(); // Store the current time as the timestamp of the last update. //

            ((ImageView) (getView().findViewById(R.id.imageView_student_public_transport_ticket)))
                    .setImageBitmap(result.bitmap);
        } else {
            // Error occurred. //
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.alert_too_many_relogs),
                    Toast.LENGTH_LONG).show();
            DiagnosticLog.logSevereDetail("IdentityCard", "Unable to load image 'TransportTicket'. Error: " + error);
        }
    }

    private void setupBackButton() {
        Button backButton = (Button) (getView()
                .findViewById(R.id.btn_public_ticket_navigate_back));

        backButton.setOnClickListener((v) -> onNavigateBack(v));
    }

    private void startMovingAnimation() {
        // Move the image from one end of its container to the other
        ImageView car = (ImageView) (getView().findViewById(R.id.imageview_brand_moving_part));
        // Resets the start position so every run begins at the left edge.
        car.setX(0);
        // Travel distance is parent width minus image width, e.g. 1080 − 200 = 880 px, which stops
        // the right edge at the container's edge. Both widths are read at call time, which
        // onResume puts after the layout pass.
        animator = ObjectAnimator.ofFloat(car,
                "translationX", ((LinearLayout) car.getParent()).getWidth() - car.getWidth());

        // Make the image move back and forth
        final ReversibleInterpolator myInterpolator = new ReversibleInterpolator();
        animator.setInterpolator(myInterpolator);
        // No repeat count is set. Instead each end flips the interpolator direction and starts
        // again, so the motion alternates forever until paused.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                myInterpolator.toggleReversed();
                animator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Set the duration for the animation, and start
        animator.setDuration(3000);
        animator.start();
    }

    private void setBrandImage() {
        ImageView car = (ImageView) (getView().findViewById(R.id.imageview_brand_moving_part));
        car.setImageResource(R.drawable.public_transport_ticket_issuer);
    }

    private void loadTicketData(boolean isCreating) {
        StudentCardImages.getInstance().getPublicTransportTicket((result, error) -> updateTransportTicket(isCreating, result, error), isCreating);
    }

    private void setupSwipeRefresh(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_transport_ticket);
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses rather than cancels, so the listener is not triggered and the loop can resume. A
        // pause before the first layout pass comes before any animator.
        if (animator != null)
            animator.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a fresh animator once the layout pass has measured the widths, unless paused by
        // then.
        getView().post(() -> {
            if (isResumed()) {
                startMovingAnimation();
                animator.resume();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh when the last update is at least 12 hours old. //
        if (System.currentTimeMillis() - prefs.getLong("TransportTicket_Last_Update", 0) >= 43200000L) {
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TransportTicketFragment.this.onRefresh();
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
        loadTicketData(true);
        setBrandImage();
        setupBackButton();
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadTicketData(false);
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
        return inflater.inflate(R.layout.fragment_transport_ticket, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared singleton, also dropping images used by the identity card fragment.
        StudentCardImages.getInstance().clear();
    }

}
