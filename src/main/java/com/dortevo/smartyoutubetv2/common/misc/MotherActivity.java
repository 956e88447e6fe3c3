/*
 * Base of every screen. It sets the theme before the views are made, hands the screen over to the
 * applied skin's counterpart when it belongs to another skin, keeps ViewManager's stack of open
 * screens, recreates the screen when the language or the skin changed meanwhile, and passes Activity results
 * and permission answers to the presenters that asked for them.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MotherActivity extends FragmentActivity {
    private final List<OnResult> mOnResults = new ArrayList<>();
    private final List<OnPermissions> mOnPermissions = new ArrayList<>();
    private Locale mLocale;
    private int mSkinId;
    private boolean mIsRemoved;

    public interface OnResult {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnPermissions {
        void onPermissions(int requestCode, String[] permissions, int[] grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initTheme();
        super.onCreate(savedInstanceState);
        mLocale = Locale.getDefault();
        mSkinId = Skins.getAppliedSkinId();
        ViewManager.instance(this).onActivityCreated(this);
        // An Activity of another skin hands over to the applied skin's counterpart and finishes
        Skins.replace(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The language or the skin (its theme, e.g. the hybrid colours) changed meanwhile
        if (isRecreatedOnThemeOrLocaleChange() && (!mLocale.equals(Locale.getDefault()) || mSkinId != Skins.getAppliedSkinId())) {
            if (isRestartedInPlace()) {
                recreate();
            } else {
                finishReally();
                startActivity(getIntent());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeFromStack(false);
    }

    protected void initTheme() {
        setTheme(R.style.Theme_Classic);
    }

    /** Recreated with its saved state (true) or started anew (false) after a language change. */
    protected boolean isRestartedInPlace() {
        return false;
    }

    protected boolean isRecreatedOnThemeOrLocaleChange() {
        return true;
    }

    /** A skin counterpart is about to take this screen's place. */
    public void onReplaced() {
        // Screens that keep a position save it here
    }

    /** Closes the screen after its counterpart was started. */
    public void finishReplaced() {
        removeFromStack(false);
        super.finish();
    }

    /** Closes the screen for good, without bringing a parent screen back. */
    public void finishReally() {
        removeFromStack(false);
        super.finish();
    }

    /** Back from the last open screen brings its parent screen back (e.g. browse under playback). */
    @Override
    public void finish() {
        removeFromStack(true);
        super.finish();
    }

    private void removeFromStack(boolean startParent) {
        if (!mIsRemoved) {
            mIsRemoved = true;
            ViewManager.instance(this).onActivityFinished(this, startParent);
        }
    }

    public void addOnResult(OnResult onResult) {
        mOnResults.add(onResult);
    }

    public void addOnPermissions(OnPermissions onPermissions) {
        mOnPermissions.add(onPermissions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        for (OnResult onResult : new ArrayList<>(mOnResults)) {
            onResult.onResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (OnPermissions onPermissions : new ArrayList<>(mOnPermissions)) {
            onPermissions.onPermissions(requestCode, permissions, grantResults);
        }
    }
}
