/*
 * Runs LazyLoadManager and the icon helpers under Robolectric: a real icon load, two views sharing
 * one pending task, a cache hit that starts nothing, and a reused view that must keep its newest
 * icon, plus checks of the name map, the aspect-ratio layout and the device admin intent. HeldTask
 * blocks on a latch the test releases, so a test decides when background work ends.
 */
package net.ralnovik.base.multitasking;

import static net.ralnovik.lock4whatsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import net.ralnovik.base.multitasking.widget.AppIconImageView;
import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.utils.AppIconLoader;
import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.lock4whatsapp.widget.aspect.AspectRatioRelativeLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LazyLoadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A task that waits for the test before it gives its result. */
    public static class HeldTask extends LazyLoadTask {
        /**
         * The manager gets only the class, never an instance, so the test reaches its tasks
         * through these static fields; they outlive each test and are reset in holdTasks.
         */
        static CountDownLatch RELEASE;
        static final AtomicInteger CREATED = new AtomicInteger();

        public HeldTask(ILazyLoadView view, Object parameter) {
            super(parameter);
            // Counts built tasks, showing whether a second request for the same parameter started
            // a new one.
            CREATED.incrementAndGet();
        }

        @Override
        public Object doInBackground() {
            try {
                // Holds a worker thread until the test counts down; an interrupt ends the task
                // with a null result.
                RELEASE.await();
            } catch (InterruptedException e) {
                return null;
            }
            return new ColorDrawable(0xFF00FF00);
        }

        @Override
        public void cacheResult(Object result) {
        }
    }

    @Before
    public void holdTasks() {
        // A new latch each test, since a released one would let every later task finish at once.
        HeldTask.RELEASE = new CountDownLatch(1);
        HeldTask.CREATED.set(0);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void appIconViewGetsItsIconThroughTheManager() throws Exception {
        install("com.whatsapp");
        AppIconImageView view = new AppIconImageView(app);
        LazyLoadManager.getInstance().lazyLoad(view, AppIconImageView.AppIconLoadTask.class, "com.whatsapp");

        assertTrue(waitFor(() -> view.getDrawable().getIntrinsicWidth() > 0, 10000));
        // After the result arrives the parameter's entry is gone from mTaskLinkMap, so finished
        // tasks leave no link behind.
        assertFalse(LazyLoadManager.getInstance().mTaskLinkMap.containsKey("com.whatsapp"));
    }

    @Test
    public void secondViewJoinsThePendingTaskAndBothGetTheResult() throws Exception {
        AppIconImageView first = new AppIconImageView(app);
        AppIconImageView second = new AppIconImageView(app);
        LazyLoadManager.getInstance().lazyLoad(first, HeldTask.class, "held");
        LazyLoadManager.getInstance().lazyLoad(second, HeldTask.class, "held");

        // One task for both views, with both linked under the same parameter key.
        assertEquals(1, HeldTask.CREATED.get());
        assertEquals(2, LazyLoadManager.getInstance().mTaskLinkMap.get("held").size());
        HeldTask.RELEASE.countDown();
        assertTrue(waitFor(() -> first.getDrawable() instanceof ColorDrawable && second.getDrawable() instanceof ColorDrawable, 3000));
    }

    @Test
    public void cachedIconStartsNoTask() {
        Drawable cached = new ColorDrawable(0xFF0000FF);
        AppIconImageView.sDrawableCache.put("net.example.cached", cached);
        AppIconImageView view = new AppIconImageView(app);
        LazyLoadManager.getInstance().lazyLoad(view, AppIconImageView.AppIconLoadTask.class, "net.example.cached");

        // A cache hit sets the drawable at once, with no waiting and no map entry.
        assertSame(cached, view.getDrawable());
        assertNull(LazyLoadManager.getInstance().mTaskLinkMap.get("net.example.cached"));
    }

    @Test
    public void aReusedViewKeepsItsCachedIconWhenItsEarlierLoadEnds() throws Exception {
        Drawable cached = new ColorDrawable(0xFF0000FF);
        AppIconImageView.sDrawableCache.put("net.example.reused", cached);
        AppIconImageView view = new AppIconImageView(app);
        LazyLoadManager.getInstance().lazyLoad(view, HeldTask.class, "held.earlier");
        // The same view is asked for a second parameter while the first task still waits; when
        // that task ends, its result must not replace the cached icon, and the view keeps it for
        // the whole second watched.
        LazyLoadManager.getInstance().lazyLoad(view, HeldTask.class, "net.example.reused");
        HeldTask.RELEASE.countDown();
        assertFalse(waitFor(() -> view.getDrawable() != cached, 1000));

        install("com.whatsapp");
        AppIconLoader loader = new AppIconLoader(app);
        loader.mDrawableCache.put("net.example.reused", cached);
        ImageView image = new ImageView(app);
        // The same order with AppIconLoader on a plain ImageView: a real load first, then a cached
        // package.
        loader.loadIcon(image, "com.whatsapp");
        loader.loadIcon(image, "net.example.reused");
        // The cache entry appearing shows the earlier load has ended, after which the image must
        // still hold the cached icon.
        assertTrue(waitFor(() -> loader.mDrawableCache.get("com.whatsapp") != null, 10000));
        assertSame(cached, image.getDrawable());
    }

    @Test
    public void helpersLoadIconsKeepNamesAndSizeLayouts() throws Exception {
        install("com.whatsapp");
        ImageView image = new ImageView(app);
        new AppIconLoader(app).loadIcon(image, "com.whatsapp");
        assertTrue(waitFor(() -> image.getDrawable() != null, 10000));

        HashMap<String, String> names = new HashMap<>();
        names.put("com.whatsapp", "WhatsApp");
        Utils.saveAppNameMap(app, names);
        assertEquals(names, Utils.loadAppNameMap(app));

        AspectRatioRelativeLayout layout = new AspectRatioRelativeLayout(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "2.0").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, layout.getMeasuredHeight());

        // The intent's device admin extra must name a receiver the package manager knows.
        assertNotNull(app.getPackageManager().getReceiverInfo(
                Utils.buildDeviceAdminManagerIntent(app).getParcelableExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN), 0));
    }
}
