/*
 * Stand-in for the phone and its user (not part of the app): it runs the app under Robolectric, the host here,
 * against the backend stand-in (stubs/backend), as a person would use it. It starts the manifest's launcher
 * activity as on a fresh install, grants the permissions a user grants, follows the activities the app starts
 * (results handed back to their launchers, finished ones popped), and acts on the screens by typed commands:
 *
 *   tap <view id> [n]        click the view (the n-th of that id, 0-based, e.g. in a list); a list row is tapped
 *                            as its list does it
 *   type <view id> <text>    set the text of an EditText
 *   select <view id> <n>     choose item n of a Spinner
 *   back                     the Back key (cancels a shown dialog first)
 *   up                       the toolbar's navigation button
 *   menu <item id>           an options-menu item
 *   dialog <button text>     a button (or any text) of the shown dialog
 *   slide <view id>          slide a slide-to-confirm control to its end
 *   scan <text|$qr>          answers the camera of the barcode scanner screen with this text
 *   qr <plain fields>        an operator device (gate, POS, kids desk): encrypts "f0|f1|..." with the event's key as
 *                            QRUtil reads it, prints it and keeps it as $qr
 *   pick <file>              picks this file in the system picker (gallery) the app opened
 *   link <uri>               opens the app from a link (the launcher activity with ACTION_VIEW)
 *   push <id> <title> <body> a push message arrives (FBMessagingService)
 *   wait [seconds]           lets time pass (default 1)
 *   show                     prints the screen again
 * After each command it prints the current activity and fragment, any dialog or toast, and the visible texts
 * with their view ids. The tests use the same class through {@link #start()} and {@link #run(String)}.
 */
package stubs.device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.scottyab.aescrypt.AESCrypt;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.controller.service.FBMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a phone and its user would, keeping its own back stack of Screen entries
 * alongside Robolectric's activity controllers. Commands and tests enter through launch, which
 * pushes a screen, and through settle, which idles the main looper and calls follow. follow
 * launches newly started activities, pops finished ones and hands results to the caller recorded
 * at launch. The static backend is shared by every device in one class loader and is reset on each
 * start. run joins each command to settle and screen, so tests and loop get the same output.
 */
public class Device {
    private static BackendServer backend;

    /** One screen of the back stack: its controller and, if it was started for a result, who waits for it. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        /** Its saved state while the system has reclaimed it (see reclaim). */
        Bundle saved;
        final Screen caller;
        final Intent callerIntent;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent callerIntent) {
            this.controller = controller;
            this.caller = caller;
            this.callerIntent = callerIntent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Application app;
    private int toastsSeen;
    private final Map<DrawerLayout, int[]> drawerStates = new WeakHashMap<>();
    public String lastQr = "";
    /** The system picker (gallery) the app opened last, and who waits for its answer. */
    private Object[] picker;

    private Device() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The backend stand-in of this class loader, fresh from its seed. */
    public static BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(0);
        } else {
            backend.reset();
        }
        return backend;
    }

    /** Starts the backend, points the app at it, grants the permissions and opens the launcher activity. */
    public static Device start() {
        return start(null);
    }

    public static Device start(Intent launchIntent) {
        asAndroidForRetrofit();
        String url = backend().url();
        System.setProperty("cardholder.api.url", url);
        System.setProperty("cardholder.refund.url", url);
        Device device = new Device();
        // All these permissions are granted before the app runs, with no request dialog, whereas
        // Android asks the user at runtime and the user may refuse.
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The phone is online: its active network has internet.
        ConnectivityManager connectivity = device.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is set once as having internet, so the app never sees connectivity
        // drop or change as it could on a phone.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        device.launch(launchIntent == null ? device.launcherIntent() : launchIntent);
        device.waitSeconds(3);
        return device;
    }

    /**
     * Retrofit hands its callbacks to the main thread only when it finds itself on Android, which it reads from
     * the VM's name; under the JVM it would call them on OkHttp's threads, where the app's toasts and dialogs
     * fail. So it is shown the device's VM name while it sets itself up (once per class loader).
     */
    private static void asAndroidForRetrofit() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // When no launcher activity resolves, a fixed activity name is used, whereas a real
        // launcher would have nothing to open.
        String name = found.isEmpty() ? "com.talvovik.cardholder.android.view.activity.splash.SplashActivity"
                : found.get(0).activityInfo.targetActivity != null ? found.get(0).activityInfo.targetActivity
                : found.get(0).activityInfo.name;
        return main.setComponent(new ComponentName(app.getPackageName(), name));
    }

    /** Opens the app as a link would. */
    public void link(String uri) {
        Intent intent = launcherIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        intent.removeCategory(Intent.CATEGORY_LAUNCHER);
        launch(intent);
        waitSeconds(3);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activityClass(intent.getComponent()));
            int flags = intent.getFlags();
            // Only FLAG_ACTIVITY_CLEAR_TASK among the start flags is honoured. Unlike Android,
            // flags such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP are ignored, so
            // every start pushes a new screen, even for an activity already on the stack.
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
            }
            Screen top = top();
            Screen caller = null;
            if (top != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top.activity()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(intent) && forResult.requestCode >= 0) {
                    shadowOf(top.activity()).getNextStartedActivityForResult();
                    caller = top;
                }
                if (!top.activity().isFinishing()) top.controller.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(new Screen(controller, caller, caller == null ? null : intent));
            controller.setup();
        } catch (ClassNotFoundException e) {
            System.out.println("[device] no activity for " + intent);
        }
    }

    /** The activity class of a component: an activity-alias (a per-event launcher icon) names its target. */
    private String activityClass(ComponentName component) {
        try {
            String target = app.getPackageManager().getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).targetActivity;
            return target != null ? target : component.getClassName();
        } catch (PackageManager.NameNotFoundException e) {
            return component.getClassName();
        }
    }

    private void destroy(Screen screen) {
        try {
            screen.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            System.out.println("[device] " + e);
        }
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity activity() {
        Screen top = top();
        return top == null ? null : top.activity();
    }

    /** Runs the main looper and follows started and finished activities until nothing moves for a short while. */
    private void settle(long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        long quietSince = System.currentTimeMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = follow();
            if (activity() != null) moved |= slideDrawers(activity().getWindow().getDecorView());
            long now = System.currentTimeMillis();
            if (moved) quietSince = now;
            // A shown progress spinner means the app waits for the server: wait with it (15 s at most).
            boolean waiting = progressShown() && now < end + 15000;
            if (now >= end && now - quietSince >= 300 && !waiting) break;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private boolean follow() {
        boolean moved = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            moved = true;
            if (started.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(started, 0);
                // An intent that leads outside the app is never launched, unlike Android, which
                // would open the other app. It is only logged and kept as the picker for pick,
                // replacing any earlier one.
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    System.out.println("[device] outside the app: " + started);
                    if (top() != null) picker = new Object[]{top().activity(), started};
                    continue;
                }
                started.setComponent(new ComponentName(app.getPackageName(), info.activityInfo.name));
            }
            launch(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.saved != null || !screen.activity().isFinishing() && !screen.activity().isDestroyed()) continue;
            moved = true;
            stack.remove(i);
            boolean wasTop = i == stack.size();
            ShadowActivity shadow = shadowOf(screen.activity());
            destroy(screen);
            // A reclaimed screen under it is rebuilt and started before its result comes, as the system does.
            boolean rebuilt = wasTop && top() != null && rebuild(top());
            if (screen.caller != null && stack.contains(screen.caller)) {
                shadowOf(screen.caller.activity()).receiveResult(screen.callerIntent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && top() != null) {
                Activity under = top().activity();
                if (rebuilt) top().controller.resume().visible();
                else if (!under.isFinishing()) top().controller.restart().resume();
            }
        }
        return moved;
    }

    /** The system reclaims the screens under the top one (low memory): each saves its state and is destroyed. */
    public void reclaim() {
        for (Screen screen : stack.subList(0, Math.max(0, stack.size() - 1))) {
            if (screen.saved != null || screen.activity().isFinishing()) continue;
            screen.saved = new Bundle();
            screen.controller.saveInstanceState(screen.saved).destroy();
        }
    }

    /** A reclaimed screen the user returns to: a new activity made from its saved state, up to started. */
    private boolean rebuild(Screen screen) {
        if (screen.saved == null) return false;
        Bundle saved = screen.saved;
        screen.saved = null;
        screen.controller = Robolectric.buildActivity(screen.activity().getClass(), screen.activity().getIntent())
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        return true;
    }

    /**
     * A DrawerLayout slides its drawer in computeScroll, which only drawing calls, and the host draws no frames: a
     * slide that has begun is given the time it takes (at most 600 ms) and run to its end.
     */
    private boolean slideDrawers(View view) {
        boolean moved = false;
        if (view instanceof DrawerLayout) {
            DrawerLayout drawer = (DrawerLayout) view;
            int[] state = drawerStates.get(drawer);
            if (state == null) {
                int[] seen = new int[1];
                drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerStateChanged(int newState) {
                        seen[0] = newState;
                    }
                });
                drawerStates.put(drawer, state = seen);
            }
            if (state[0] == DrawerLayout.STATE_SETTLING) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                drawer.computeScroll();
                shadowOf(Looper.getMainLooper()).idle();
                moved = true;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) moved |= slideDrawers(group.getChildAt(i));
        }
        return moved;
    }

    public void waitSeconds(double seconds) {
        long virtual = (long) (seconds * 1000);
        // Virtual time advances by the full amount, but real waiting for backend replies is capped
        // at 5 seconds per call and split across the steps. For example, wait 10 idles 1 s of
        // virtual time ten times, with 500 ms of real settling each, whereas on a phone all ten
        // seconds pass for real.
        long realTotal = Math.min(virtual, 5000);
        long steps = Math.max(1, virtual / 1000);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(virtual / steps));
            settle(realTotal / steps);
        }
    }

    // ---------------------------------------------------------------- finding views

    private boolean progressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getClass().getName().startsWith("com.kaopiz")) return true;
        }
        return false;
    }

    private Dialog shownDialog() {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !dialog.getClass().getName().startsWith("com.kaopiz")) found = dialog;
        }
        return found;
    }

    private View root() {
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) return dialog.getWindow().getDecorView();
        Activity activity = activity();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    private int idOf(String name) {
        // a view the app numbered itself (setId(n)), e.g. the fields it builds from a list
        if (name.matches("\\d+")) return Integer.parseInt(name);
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no view id named " + name);
        return id;
    }

    private void collect(View view, int id, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, out);
        }
    }

    public View find(String name, int index) {
        List<View> views = new ArrayList<>();
        View root = root();
        if (root != null) collect(root, idOf(name), views);
        if (views.size() <= index) throw new IllegalArgumentException("no visible view " + name + (index > 0 ? " #" + index : ""));
        return views.get(index);
    }

    // ---------------------------------------------------------------- acting

    public void tap(View view) {
        View target = view;
        while (target != null && !target.isClickable() && !(target.getParent() instanceof AdapterView)
                && !(target.getParent() instanceof RecyclerView)) {
            ViewParent parent = target.getParent();
            target = parent instanceof View ? (View) parent : null;
        }
        if (target == null) target = view;
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else if (!target.isClickable() && target.getParent() instanceof RecyclerView) {
            touch((RecyclerView) target.getParent(), target);
        } else if (!target.isEnabled()) {
            System.out.println("[device] not enabled: " + name(target));
        } else {
            target.performClick();
        }
    }

    /** A tap as a finger gives it, for lists that read touches (item touch listeners). */
    private void touch(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    public void type(String name, String text) {
        View view = find(name, 0);
        if (!(view instanceof EditText)) throw new IllegalArgumentException(name + " is no text field");
        view.requestFocus();
        ((EditText) view).setText(text);
    }

    public void back() {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (activity() != null) {
            activity().onBackPressed();
        }
    }

    public void up() {
        Toolbar toolbar = findToolbar(root());
        if (toolbar == null) throw new IllegalArgumentException("no toolbar");
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new IllegalArgumentException("the toolbar has no navigation button");
    }

    private Toolbar findToolbar(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar found = findToolbar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public void menu(String name) {
        shadowOf(activity()).clickMenuItem(idOf(name));
    }

    public void dialogButton(String text) {
        View root = root();
        View found = root == null ? null : findText(root, text);
        if (found == null) throw new IllegalArgumentException("no \"" + text + "\" on the screen");
        tap(found);
    }

    private View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void select(String name, int position) {
        View view = find(name, 0);
        if (!(view instanceof Spinner)) throw new IllegalArgumentException(name + " is no spinner");
        ((Spinner) view).setSelection(position);
    }

    public void slide(String name) {
        // The slide-to-confirm control slides to its end on a click.
        find(name, 0).performClick();
    }

    /** Answers the camera of the scanner screen: its own decode callback gets the text. */
    public void scan(String text) {
        Activity activity = activity();
        try {
            Field field = activity.getClass().getDeclaredField("callback");
            field.setAccessible(true);
            BarcodeCallback callback = (BarcodeCallback) field.get(activity);
            callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no camera is open on " + activity.getClass().getSimpleName());
        }
    }

    /** The user picks this file in the system picker (gallery) the app opened. */
    public void pick(String file) {
        if (picker == null) throw new IllegalArgumentException("no picker is open");
        Intent picked = new Intent().setData(Uri.fromFile(new java.io.File(file).getAbsoluteFile()));
        // The picker always answers RESULT_OK with a file URI for the given path and is then
        // cleared; a user could also cancel a real picker.
        shadowOf((Activity) picker[0]).receiveResult((Intent) picker[1], Activity.RESULT_OK, picked);
        picker = null;
    }

    /** An operator's device: the plain "|"-joined fields encrypted with the event's key, as QRUtil reads them. */
    public String qr(String plain) {
        try {
            lastQr = AESCrypt.encrypt(CachedData.getString("event_option", ""), plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return lastQr;
    }

    public void push(String id, String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        bundle.putString("gcm.n.e", "1");
        // Each push builds a fresh service and calls onMessageReceived directly on the calling
        // thread, whereas Firebase calls it on a background thread.
        FBMessagingService service = Robolectric.buildService(FBMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    // ---------------------------------------------------------------- the command loop

    /** Runs one typed command, lets the app settle and returns what the screen shows. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String verb = words[0];
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        StringBuilder out = new StringBuilder("> " + line.trim() + "\n");
        try {
            switch (verb) {
                case "tap":
                    tap(find(arg, rest.isEmpty() ? 0 : Integer.parseInt(rest)));
                    break;
                case "type":
                    type(arg, rest);
                    break;
                case "select":
                    select(arg, Integer.parseInt(rest));
                    break;
                case "back":
                    back();
                    break;
                case "up":
                    up();
                    break;
                case "menu":
                    menu(arg);
                    break;
                case "dialog":
                    dialogButton(line.trim().substring("dialog".length()).trim());
                    break;
                case "slide":
                    slide(arg);
                    break;
                case "scan":
                    scan(arg.equals("$qr") ? lastQr : line.trim().substring("scan".length()).trim());
                    break;
                case "qr":
                    out.append("[qr] ").append(qr(line.trim().substring("qr".length()).trim())).append('\n');
                    break;
                case "pick":
                    pick(arg);
                    break;
                case "link":
                    link(arg);
                    break;
                case "push":
                    String[] parts = line.trim().split("\\s+", 4);
                    push(parts[1], parts.length > 2 ? parts[2] : "", parts.length > 3 ? parts[3] : "");
                    break;
                case "reclaim":
                    reclaim();
                    break;
                case "wait":
                    waitSeconds(arg.isEmpty() ? 1 : Double.parseDouble(arg));
                    break;
                case "show":
                case "":
                    break;
                default:
                    out.append("[device] unknown command ").append(verb).append('\n');
            }
        } catch (RuntimeException e) {
            out.append("[device] ").append(e.getMessage() == null ? e.toString() : e.getMessage()).append('\n');
        }
        if (!verb.equals("wait") && !verb.equals("link")) settle(400);
        out.append(screen());
        return out.toString();
    }

    /** What the screen shows now. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        out.append("[activity] ").append(activity == null ? "none" : activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) out.append(" [fragment] ").append(fragment.getClass().getSimpleName());
            }
        }
        out.append('\n');
        if (ShadowToast.shownToastCount() > toastsSeen) out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toastsSeen = ShadowToast.shownToastCount();
        if (progressShown()) out.append("[progress]\n");
        Dialog dialog = shownDialog();
        if (dialog != null) out.append("[dialog] ").append(dialog.getClass().getSimpleName()).append('\n');
        View root = root();
        if (root != null) texts(root, out, "  ");
        return out.toString();
    }

    private String name(View view) {
        if (view.getId() == View.NO_ID) return "-";
        // a view the app numbered itself (setId(n)) has no resource name: its number stands for it
        if (view.getId() >= 0 && view.getId() < 0x01000000) return String.valueOf(view.getId());
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    private void texts(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = name(view);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().replace('\n', ' ');
            String kind = view instanceof EditText ? " [edit]" : view instanceof CheckBox || view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            if (!shown.isEmpty() || !id.equals("-") ) {
                out.append(indent).append(id).append(kind).append(": ").append(shown.isEmpty() && text.getHint() != null
                        ? "(" + text.getHint() + ")" : shown).append(view.isEnabled() ? "" : " (disabled)").append('\n');
            }
        } else if (!id.equals("-") && view.hasOnClickListeners()) {
            out.append(indent).append(id).append(" [tap]").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out, indent);
        }
    }

    /** Reads commands (standard input, or the file named by the system property "commands") until the end. */
    public void loop() throws Exception {
        System.out.print(screen());
        String file = System.getProperty("commands");
        BufferedReader reader = new BufferedReader(file == null || file.isEmpty() ? new InputStreamReader(System.in)
                : new java.io.FileReader(file));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().startsWith("#")) continue;
            if (line.trim().equals("quit")) break;
            System.out.print(run(line));
            System.out.flush();
        }
    }
}
