/*
 * Boots the application under Robolectric as a launcher would and dumps what each screen shows. It
 * reads the package's launch intent, builds that activity, then builds the activity it starts
 * next. Each screen is printed as an indented view tree and saved as a PNG. main runs the single
 * test through JUnitCore so the class can be started as a plain program. start drives the flow,
 * open builds and settles an activity, show prints and captures it, and print walks the hierarchy
 * recursively.
 */
package net.ralnovik.lock4whatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way Android does (LockApp, then the launcher named in the manifest) under
 * Robolectric, prints what the screen shows and saves it to target/screen.png. With
 * -Dopen=ITEM (a drawer item id such as action_more_apps) it then taps that drawer item and prints
 * the screen that opens. The backend stand-in runs in this process for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Runs the test through JUnitCore, prints each failure's stack trace, and turns the outcome
     * into the exit code: 0 when all passed, 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // startBackend swallows the IOException of a repeated start, so calling it here is
        // harmless when the backend already runs in this JVM.
        TestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // The launch intent names the alias activity. The real main screen is whatever the alias
        // starts, read from the alias's shadow as its next started intent, so two builds are
        // needed.
        Activity alias = open(launch);
        Activity main = open(shadowOf(alias).getNextStartedActivity());
        show(main);

        // The property holds a resource entry name, which getIdentifier turns into the numeric id
        // that the drawer menu uses.
        String item = System.getProperty("open");
        if (item != null && !item.isEmpty()) {
            NavigationView navigation = (NavigationView) main.findViewById(R.id.navigation_view);
            int id = app.getResources().getIdentifier(item, "id", app.getPackageName());
            System.out.println("\n== tap drawer item " + navigation.getMenu().findItem(id).getTitle());
            navigation.getMenu().performIdentifierAction(id, 0);
            Intent next = shadowOf(main).getNextStartedActivity();
            System.out.println("started: " + next);
            if (next.getComponent() != null) {
                Activity screen = open(next);
                // The condition is always false, so this just advances the main looper for about
                // three seconds so that delayed work lands before the screen is dumped.
                TestSupport.waitFor(() -> false, 3000);
                show(screen);
            }
        }
    }

    /**
     * Loads the class named by the intent's component, so the intent must carry one. setup runs
     * the activity through create, start and resume. Idling the main looper afterwards lets posted
     * tasks finish before the view tree is read.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The latest dialog is printed only when it is showing and owned by this activity, so a dialog
     * left over from an earlier screen is not attributed to this one. The PNG goes to target/
     * under the activity's simple name, for example target/LockMainActivity.png.
     */
    private static void show(Activity activity) throws Exception {
        System.out.println("\n== screen " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            System.out.println("\n== dialog over it");
            print(dialog.getWindow().getDecorView(), "");
        }
        // The bitmap takes the decor view's laid-out size, which setup provides. A zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Hidden views are skipped together with their subtrees, except a NavigationView, which is
     * printed even when hidden so the closed drawer's items still appear. Each nesting level adds
     * two spaces of indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE && !(view instanceof NavigationView)) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id report a negative value, so the check skips them. An id with no
        // resource entry makes getResourceEntryName throw, and the catch then leaves the line
        // without a name.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        }
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            line.append(" title \"").append(((Toolbar) view).getTitle()).append('"');
        }
        // The drawer's menu items are listed on extra lines, and its child views are not walked,
        // as the recursion below excludes NavigationView.
        if (view instanceof NavigationView) {
            line.append(view.getVisibility() == View.VISIBLE ? " (open)" : " (closed drawer)");
            Menu menu = ((NavigationView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                line.append("\n").append(indent).append("  item \"").append(menu.getItem(i).getTitle()).append('"');
            }
        }
        System.out.println(line);
        if (view instanceof ViewGroup && !(view instanceof NavigationView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
