/*
 * Every screen extends this class. onCreate calls the subclass's setContentView. When the toolbar
 * is enabled, it installs the toolbar as the action bar, shows Up only if a parent screen
 * resolves, and starts loading the header image. Glide puts the header into its ImageView, and
 * Palette then computes colours asynchronously. applySwatch tints the toolbar, and optionally the
 * status bar, before passing both colours to onToolbarSwatchReady. Up presses go through
 * getParentIntent, which tries the classes from getParentClassNamesArray in order.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Base of the app's screens: sets the screen's layout, the toolbar with its header image and
 * colours, the standard options menu and Up navigation to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Set only when isToolbarEnabled is true. applySwatch relies on this, because the header, and
     * with it the palette callback, is loaded only in that case.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar and header views come from the layout
        // the subclass sets here.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The parent classes are resolved here only to decide whether the arrow shows. A press
            // on the arrow resolves them again in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() && getParentIntent() != null);
            loadToolbarHeader();
        }

        // Ads load once the screen has been created.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The posted Runnable runs on the main thread after onCreate returns. If finish()
                // was called in the meantime, no ads are loaded.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout. Called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Whether the toolbar's swatch colours the status bar too.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the header image's swatch is known: the toolbar's colour and the vibrant
     * colour, each -1 when the swatch has none.
     */
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
    }

    /**
     * Called after the screen is created to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether Up may lead to a parent screen.
     */
    protected boolean isParentReachable() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The class names of the parent screens, in the order Up tries them.
     */
    public String[] getParentClassNamesArray() {
        // By default there are no parents, so the Up arrow stays hidden unless a subclass lists
        // some.
        return new String[0];
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Creates every screen's standard options menu after the screen inflated its own items. The
     * screens pass false for addStandardItems: the menu has no items of its own to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addStandardItems) {
        // Only delegates to the framework's onCreateOptionsMenu(Menu); the inflater and
        // addStandardItems are not read.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parentIntent = getParentIntent();
            if (parentIntent != null) {
                // CLEAR_TOP with SINGLE_TOP brings back a running parent instance and removes the
                // screens above it, instead of stacking a new copy.
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parentIntent);
                // Finishing removes this screen from the back stack, so Back does not return to it
                // after going Up.
                finish();
                return true;
            }
        }
        // With no resolvable parent, the home press falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns an intent for the first parent screen that the app declares, or null.
     */
    private Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            // resolveActivity returns null for a class not declared in the manifest, so undeclared
            // names are skipped and the next one is tried.
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Shows the header image above the toolbar. Its palette then colours the toolbar.
     */
    private void loadToolbarHeader() {
        ImageView header = (ImageView) findViewById(R.id.toolbar_header);
        // Layouts without a header view get no image and no palette colours.
        if (header == null) {
            return;
        }
        // asBitmap makes Glide hand setResource a Bitmap, which Palette needs.
        Glide.with(this).load(R.drawable.toolbar_header).asBitmap().into(new BitmapImageViewTarget(header) {
            @Override
            protected void setResource(Bitmap resource) {
                // super shows the image first; the colours follow once Palette finishes.
                super.setResource(resource);
                if (resource != null) {
                    Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            applySwatch(palette);
                        }
                    });
                }
            }
        });
    }

    private void applySwatch(Palette palette) {
        // -1 marks a missing swatch. As an ARGB int, -1 is also opaque white, so a white dominant
        // colour is treated like no colour and leaves the toolbar unchanged.
        int defaultColor = palette.getDominantColor(-1);
        int vibrantColor = palette.getVibrantColor(-1);
        if (defaultColor != -1) {
            toolbar.setBackgroundColor(defaultColor);
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(defaultColor);
            }
        }
        // Called even when both colours are -1, so subclasses always get exactly one notification
        // per loaded header.
        onToolbarSwatchReady(defaultColor, vibrantColor);
    }

    /**
     * Answers what the device offers the app's screens.
     */
    static class AppInfo {

        /**
         * Whether the parent screen can be shown in the named theme. The "material" theme needs
         * Lollipop or later.
         */
        boolean isParentReachable(Context context, String themeName) {
            // The context is not read; only the theme name and the SDK level decide. Any name
            // other than "material", null included, gives true.
            return !"material".equals(themeName) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }
}
