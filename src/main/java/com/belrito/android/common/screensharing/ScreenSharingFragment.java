/*
 * Shows a remote screen share in a TextureView that is letterboxed to the remote aspect ratio, and
 * lets the user pinch-zoom, double-tap zoom and pan it. setUp either shows the share at once or
 * queues it until onViewCreated has found the views. showSharing then makes the views visible and,
 * if the chat has no active share, starts a background thread. That thread waits until
 * updateLayout has sized the view before it initialises and starts the engine. The three touch
 * listener classes share this fragment's package-visible zoom, pan and mode fields. clampPan and
 * applyTransform turn those fields into view scale and translation.
 */
package com.belrito.android.common.screensharing;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ConnectionInfo;
import com.belrito.android.common.util.MenuHelper;
import com.belrito.android.log.Logger;
import com.belrito.uss.IUssCallbacksListener;
import com.welmelin.android.common.util.IconUtils;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class ScreenSharingFragment extends FocusFragment implements ScaleGestureDetector.OnScaleGestureListener {

    static final String logTag = Logger.getUiTag(ScreenSharingFragment.class);

    Context context;

    private ClientCommonApplication application;

    private TextureView sharingView;
    View sharingContainer;

    /**
     * This flag is volatile because updateLayout sets it on the UI thread, while the SetSharing
     * thread polls it.
     */
    private volatile boolean layoutReady;

    private ChatBean chat;

    /**
     * Sharing requested by setUp before the views existed; shown by onViewCreated.
     */
    private IUssCallbacksListener pendingListener;

    // remote size
    private static double aspectRatio = 1.2222222;
    /**
     * -1 means the root view has not been measured yet. updateLayout sizes nothing until the
     * layout listener has stored both values.
     */
    private int viewHeight = -1;
    private int viewWidth = -1;

    // touch modes
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    /**
     * DRAG is set on a one-finger down while zoomed, ZOOM on a second finger down, and NONE when
     * the last finger lifts.
     */
    int touchMode = NONE;

    // zoommmmm
    float zoomScale = 1.0f;
    /**
     * Holds the previous pinch factor, and 0 means no previous factor. onScale skips the one event
     * whose sign differs and resets this to 0.
     */
    private float lastScaleFactor = 0f;
    ScaleGestureDetector scaleDetector;

    // Where the finger first  touches the screen
    float dragOriginX = 0F;
    float dragOriginY = 0F;

    // panning
    float panX = 0f;
    float panY = 0f;
    /**
     * This is the pan as last committed by clampPan. ACTION_DOWN subtracts it from the finger
     * position, so a new drag continues from where the last one ended.
     */
    float lastPanX = 0f;
    float lastPanY = 0f;

    // tappp tappp
    GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.logDebug(logTag, "[screen-sharing] onCreate");
        application = ClientCommonApplication.getInstance();
        context = getActivity().getApplicationContext();

        super.onCreate(savedInstanceState);

        // Only tablets get an options menu here. onCreateOptionsMenu repeats the same check.
        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // Layout callbacks where the bounds did not change are ignored, so the letterbox is
            // recomputed only when the size can differ.
            if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                Logger.logDebug(logTag, "[screen-sharing] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top " + top + " oldTop " + oldTop + " right " + right + " oldRight " + oldRight
                        + " bottom " + bottom + " oldBottom " + oldBottom);

                viewHeight = v.getHeight();
                viewWidth  = v.getWidth();

                updateLayout();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.screen_sharing_fragment, container, false);
        rootView.addOnLayoutChangeListener(layoutChangeListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Logger.logDebug(logTag, "[screen-sharing] onViewCreated");

        sharingContainer = view.findViewById(R.id.screen_sharing);
        sharingView = (TextureView)view.findViewById(R.id.sharingView);

        // Both views stay hidden until showSharing makes them visible.
        sharingContainer.setVisibility(View.INVISIBLE);
        sharingView.setVisibility(View.INVISIBLE);

        scaleDetector = new ScaleGestureDetector(context, this);

        gestureDetector = new GestureDetector(context, new SingleTapListener(ScreenSharingFragment.this));
        gestureDetector.setOnDoubleTapListener(new DoubleTapListener(ScreenSharingFragment.this));

        sharingContainer.setOnTouchListener(new ZoomTouchListener(ScreenSharingFragment.this));

        // This applies the current zoom and clamped pan to the newly found view.
        clampPan();

        // This shows a share that setUp queued before the views existed, then clears the queue so
        // it is not shown twice.
        if (pendingListener != null) {
            showSharing(pendingListener, chat);
            pendingListener = null;
        }
    }

    /**
     * Shows the chat's sharing now, or once the views are created.
     */
    public final void setUp(IUssCallbacksListener screenSharingListener, ChatBean chat) {
        // sharingContainer is set only in onViewCreated, so null here means the views do not exist
        // yet.
        if (sharingContainer != null) {
            showSharing(screenSharingListener, chat);
        } else {
            this.chat = chat;
            pendingListener = screenSharingListener;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                   MenuInflater inflater) {

        if (ClientCommonApplication.getInstance().isTablet()) {

            inflater.inflate(R.menu.xmpp_chat_menu, menu);

            MenuItem callMI = menu.findItem(R.id.action_call_voice);
            callMI.setIcon(IconUtils.getIcon(R.drawable.action_voice_regular, IconUtils.getIconColor()));

            MenuItem videoMI = menu.findItem(R.id.action_call_video);
            videoMI.setIcon(IconUtils.getIcon(R.drawable.action_video_regular, IconUtils.getIconColor()));
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
	public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // The menu items are prepared against the current chat, which may still be null before
        // setUp or showSharing has run.
        MenuHelper.prepareChatMenu(menu, chat, true, context);

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        MenuHelper.onChatMenuItemSelected(item, chat, getActivity());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onFocusReady() {

        if (getActivity() != null) {

            // Invalidating the menu makes onPrepareOptionsMenu run again with the current chat
            // once the fragment has focus.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public final void showSharing(IUssCallbacksListener screenSharingListener, ChatBean chat) {

        this.chat = chat;

        ConnectionInfo sharingInfo = chat.getSharingInfo();
        final String room = sharingInfo.getRoomId();
        final String url = sharingInfo.getUrl();
        final int port = sharingInfo.getPort();
        final String chatid = this.chat.getId();

        Logger.logDebug(logTag, "[screen-sharing] showSharing chat: " + chatid + " room: " + room);

        sharingContainer.setVisibility(View.VISIBLE);
        sharingView.setVisibility(View.VISIBLE);

        updateLayout();

        // The engine is started only when the chat's share is not already active. Otherwise the
        // views are only shown and resized.
        if (!chat.isSharingActive()) {

            Thread t = new Thread("SetSharing") {

                @Override
                public final void run() {

                    // Wait for layout change to happen...
                    while (!layoutReady) {

                        try {
                            // This polls every 200 ms until updateLayout has sized the texture
                            // view, because the engine must render into a view of known size.
                            sleep(200L);
                        } catch (InterruptedException e) {
                        }
                    }

                    application.getScreenSharingEngine().init(sharingView, room);
                    Logger.logDebug(logTag, "[screen-sharing] init textureView " + sharingView.hashCode());

                    // Now start the session...
                    StringBuilder sb = new StringBuilder();
                    String userName = application.getAccount().getUserName();
                    sb.append(userName).append(";");
                    // The user name is sent as the account name, a semicolon, and a device type,
                    // for example "u1;androidphone".
                    if (application.isTablet()) {
                        sb.append("androidtablet");
                    } else {
                        sb.append("androidphone");
                    }
                    userName = sb.toString();
                    Logger.logDebug(logTag, "[screen-sharing] start " + url + " " + port + " " + chatid + " " + room);
                    application.getScreenSharingEngine().start(url, port, userName, room, screenSharingListener);
                }
            };

            t.start();
        }
    }

    @Override
    protected final View getDefaultFocusView() {

        return null;
    }

    public final void setAspectRatio(double aspectRatio) {

        // aspectRatio is static, so it is shared by all instances. The layout is recomputed only
        // when the value changes.
        if (aspectRatio != ScreenSharingFragment.aspectRatio) {
            ScreenSharingFragment.aspectRatio = aspectRatio;

            updateLayout();
        }
    }
    private void updateLayout() {

        int h = viewHeight;
        int w = viewWidth;

        // Example with aspectRatio 1.2222222: if h = 900 and w = 1000, then r_h = 1100 and r_w =
        // 818.
        int r_h = (int)(h * aspectRatio);
        int r_w = (int) (w / aspectRatio);

        if (h != -1 && w != -1) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sharingView.getLayoutParams());

            // If the width that height-filling would need is larger than the view width, the view
            // fills the width instead. With the numbers above, 1100 > 1000 gives a view of
            // 1000x818. With h = 500 and w = 1000, r_h = 611 does not exceed 1000, so the view is
            // 611x500.
            boolean fillToWidth = r_h > w;

            if (fillToWidth) {

                params.width  = w;
                params.height = r_w;

            } else {

                params.width  = r_h;
                params.height = h;
            }

            params.gravity = Gravity.CENTER;

            sharingView.setLayoutParams(params);
            sharingContainer.requestLayout();

            // Set only after a real size has been applied, which releases the SetSharing thread's
            // wait loop.
            layoutReady = true;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

        float sf = scaleGestureDetector.getScaleFactor();

        if (lastScaleFactor == 0 || (Math.signum(sf) == Math.signum(lastScaleFactor))) {

            zoomScale *= sf;
            // The accumulated zoom is kept between 1x and 4x. For example, 3.5 × 1.2 = 4.2 is
            // clamped to 4.0.
            zoomScale = Math.max(1.0f, Math.min(zoomScale, 4.0f));
            lastScaleFactor = sf;

        } else {

            lastScaleFactor = 0;
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    boolean atHorizontalEdge = false;

    final void clampPan() {

        // The scaled view overhangs each side by (w·z − w)/2, so the pan limit equals that
        // overhang. For w = 1000 and z = 2, maxPanX is 250 and the limit is 500, so panX stays in
        // [−500, 500]. At z = 1 the limit is 0, which forces the pan back to centre.
        float maxPanX = (sharingView.getWidth() - (sharingView.getWidth() / zoomScale)) / 2;
        float maxPanXScaled = maxPanX * zoomScale;

        float maxPanY = (sharingView.getHeight() - (sharingView.getHeight() / zoomScale)) / 2;
        float maxPanYScaled = maxPanY * zoomScale;

        panX = Math.max(panX, -maxPanXScaled);
        panX = Math.min(panX, maxPanXScaled);

        panY = Math.max(panY, -maxPanYScaled);
        panY = Math.min(panY, maxPanYScaled);

        // Is any further horizontal panning possible?
        atHorizontalEdge = (panX == maxPanXScaled);

        // The clamped values are stored as the committed pan for the next ACTION_DOWN.
        lastPanX = panX;
        lastPanY = panY;

        applyTransform();
    }

    final void applyTransform() {

        // The scale is applied about the view's pivot, and the translation is then added in screen
        // pixels, matching the scaled limits computed in clampPan.
        sharingView.setScaleX(zoomScale);
        sharingView.setScaleY(zoomScale);

        sharingView.setTranslationX(panX);
        sharingView.setTranslationY(panY);
    }
}
