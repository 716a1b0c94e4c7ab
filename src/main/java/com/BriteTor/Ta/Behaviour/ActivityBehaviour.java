/*
 * Launches app screens through a chained builder and looks up per-screen data. with() returns a
 * builder bound to the current activity. putMoyeeeExtra, addFlag, setRequestKey and
 * setOptionBundle store state in that builder, and start() turns it into an Intent whose extras
 * are nested in one Bundle under EXTRA_MOYEEE_ARGUMENTS. The receiving screen reads them back with
 * getStringExtra and getLongExtra, which look only inside that nested Bundle. findLayoutRes and
 * getClassNameToString map each of nine known screen classes to its layout and its display name.
 */
package com.BriteTor.Ta.Behaviour;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;
import com.BriteTor.Ta.breakoutPages.HostMeetingActivity;
import com.BriteTor.Ta.breakoutPages.HostMeetingResultActivity;
import com.BriteTor.Ta.breakoutPages.JoinMeetingActivity;
import com.BriteTor.Ta.breakoutPages.LauncherActivity;
import com.BriteTor.Ta.breakoutPages.ListMeetingActivity;
import com.BriteTor.Ta.breakoutPages.LoginMeetingActivity;
import com.BriteTor.Ta.breakoutPages.MeetingInfoActivity;
import com.BriteTor.Ta.breakoutPages.ResetPasswordMeetingActivity;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class ActivityBehaviour {
    /**
     * Key of the single nested Bundle that carries every value put with putMoyeeeExtra. The sender
     * and the readers must use the same key, or the readers fall back to their defaults.
     */
    public static final String EXTRA_MOYEEE_ARGUMENTS = "moyeeeArguments";

    /**
     * Compares classes by identity, so a subclass of a listed screen is not matched. Such a
     * subclass, like null, yields "Unknown Activity".
     */
    public static @NonNull String getClassNameToString(final Class<?> clsScreen) {
        if (clsScreen == LauncherActivity.class)
            return "LauncherActivity";
        if (clsScreen == FrontMeetingActivity.class)
            return "FrontMeetingActivity";
        if (clsScreen == HostMeetingActivity.class)
            return "HostMeetingActivity";
        if (clsScreen == HostMeetingResultActivity.class)
            return "HostMeetingResultActivity";
        if (clsScreen == JoinMeetingActivity.class)
            return "JoinMeetingActivity";
        if (clsScreen == LoginMeetingActivity.class)
            return "LoginMeetingActivity";
        if (clsScreen == ResetPasswordMeetingActivity.class)
            return "ResetPasswordMeetingActivity";
        if (clsScreen == ListMeetingActivity.class)
            return "ListMeetingActivity";
        if (clsScreen == MeetingInfoActivity.class)
            return "MeetingInfoActivity";
        return "Unknown Activity";
    }

    /**
     * Picks the content layout for the given screen by its exact runtime class. The tablet flag
     * comes from the TConfig singleton. Any class not listed gets 0, which is not a valid layout
     * resource.
     */
    public static @LayoutRes int findLayoutRes(@NonNull final AppCompatActivity activity) {
        final boolean isTablet = TConfig.getInstance().isTablet();

        final Class<?> clsScreen = activity.getClass();
        if (clsScreen == LauncherActivity.class)
            return isTablet ? R.layout.activity_launcher : R.layout.activity_launcher;
        if (clsScreen == FrontMeetingActivity.class)
            return isTablet ? R.layout.activity_meeting_front : R.layout.activity_meeting_front;
        if (clsScreen == HostMeetingActivity.class)
            return isTablet ? R.layout.activity_meeting_host : R.layout.activity_meeting_host;
        if (clsScreen == HostMeetingResultActivity.class)
            return isTablet ? R.layout.activity_meeting_join_after_host : R.layout.activity_meeting_join_after_host;
        if (clsScreen == JoinMeetingActivity.class)
            return isTablet ? R.layout.activity_meeting_join : R.layout.activity_meeting_join;
        if (clsScreen == LoginMeetingActivity.class)
            return isTablet ? R.layout.activity_meeting_login : R.layout.activity_meeting_login;
        if (clsScreen == ResetPasswordMeetingActivity.class)
            return isTablet ? R.layout.activity_meeting_reset_password : R.layout.activity_meeting_reset_password;
        if (clsScreen == ListMeetingActivity.class)
            return isTablet ? R.layout.activity_meeting_list : R.layout.activity_meeting_list;
        if (clsScreen == MeetingInfoActivity.class)
            return isTablet ? R.layout.activity_meeting_info : R.layout.activity_meeting_info;
        return 0;
    }

    /**
     * Reads a String from the nested argument Bundle. The default is returned when the intent is
     * null, when it has no nested Bundle, or when the key is absent. Bundle.getString also returns
     * the default when the key maps to null.
     */
    public static String getStringExtra(Intent intent, String name, String defaultValue) {
        String value = defaultValue;
        if(intent != null) {
            final Bundle bundleExtra = intent.getBundleExtra(EXTRA_MOYEEE_ARGUMENTS);
            if(bundleExtra != null)
                value = bundleExtra.getString(name, defaultValue);
        }

        return value;
    }

    /**
     * Same lookup as getStringExtra, for a long. The value must have been stored with the Long
     * overload of putMoyeeeExtra. A value put with the Integer overload is stored with putInt, so
     * Bundle.getLong reads it back as the default.
     */
    public static Long getLongExtra(final Intent intent, final String name, final Long defaultValue) {
        Long value = defaultValue;
        if(intent != null) {
            final Bundle bundleExtra = intent.getBundleExtra(EXTRA_MOYEEE_ARGUMENTS);
            if(bundleExtra != null)
                value = bundleExtra.getLong(name, defaultValue);
        }

        return value;
    }

    /**
     * Each call creates a new builder, so flags, extras and request keys from one launch never
     * leak into another.
     */
    public static @NonNull ActivityBehaviour with(@NonNull final Activity baseActivity) {
        return new ActivityBehaviourImpl(baseActivity);
    }

    public abstract void start(@NonNull final Class<?> cls);
    /**
     * Setting a key makes start() launch for a result and keep the calling activity. Without a
     * key, start() finishes the caller after launching.
     */
    public abstract ActivityBehaviour setRequestKey(final Short key);
    /**
     * Options given here are used as they are. When a request key is set and no options are given,
     * start() supplies a slide animation instead.
     */
    public abstract ActivityBehaviour setOptionBundle(final Bundle optionBundle);
    public abstract ActivityBehaviour addFlag(final int flag);

    public abstract ActivityBehaviour putMoyeeeExtra(@NonNull final String key, @NonNull final Boolean value);
    public abstract ActivityBehaviour putMoyeeeExtra(@NonNull final String key, @NonNull final Long value);
    public abstract ActivityBehaviour putMoyeeeExtra(@NonNull final String key, @NonNull final Integer value);
    public abstract ActivityBehaviour putMoyeeeExtra(@NonNull final String key, @NonNull final String value);
    public abstract ActivityBehaviour putMoyeeeExtra(@NonNull final String key, @NonNull final ArrayList<String> values);
    public abstract ActivityBehaviour putMoyeeeExtra(@NonNull final String key, @NonNull final Serializable value);

    /**
     * The builder keeps its state in these fields until start() reads them, and nothing is cleared
     * afterwards.
     */
    private static final class ActivityBehaviourImpl extends ActivityBehaviour {
        private @Nullable Short requestKey = null;
        /**
         * Holds every putMoyeeeExtra value. A later put with the same key replaces the earlier
         * one, whatever its type.
         */
        private final @NonNull Bundle bundleExtra = new Bundle();
        private @Nullable Bundle bundleOptions = null;
        private @NonNull final Activity baseActivity;
        /**
         * Accumulated Intent flags. A value of 0 means none were added, and start() then leaves
         * the Intent's flags alone.
         */
        private int intentFlag = 0;

        private ActivityBehaviourImpl(@NonNull final Activity baseActivity) {
            this.baseActivity = baseActivity;
        }

        @Override
        public @NonNull ActivityBehaviour putMoyeeeExtra(@NonNull String key, @NonNull Boolean value) {
            bundleExtra.putBoolean(key, value);
            return this;
        }

        @Override
        public @NonNull ActivityBehaviour putMoyeeeExtra(@NonNull String key, @NonNull Integer value) {
            bundleExtra.putInt(key, value);
            return this;
        }

        @Override
        public @NonNull ActivityBehaviour putMoyeeeExtra(@NonNull String key, @NonNull String value) {
            bundleExtra.putString(key, value);
            return this;
        }

        @Override
        public @NonNull ActivityBehaviour putMoyeeeExtra(@NonNull String key, @NonNull ArrayList<String> values) {
            bundleExtra.putStringArrayList(key, values);
            return this;
        }

        @Override
        public @NonNull ActivityBehaviour putMoyeeeExtra(@NonNull String key, @NonNull Serializable value) {
            bundleExtra.putSerializable(key, value);
            return this;
        }

        @Override
        public @NonNull ActivityBehaviour putMoyeeeExtra(@NonNull String key, @NonNull Long value) {
            bundleExtra.putLong(key, value);
            return this;
        }

        @Override
        public @NonNull ActivityBehaviour addFlag(int flag) {
            // ORs flags together. For example, adding 0x4000 and then 0x8000 gives 0xC000, and
            // adding the same flag twice changes nothing.
            intentFlag = flag | intentFlag;
            return this;
        }

        @Override
        public @NonNull ActivityBehaviour setRequestKey(@NonNull Short requestKey) {
            this.requestKey = requestKey;
            return this;
        }

        @Override
        public @NonNull ActivityBehaviour setOptionBundle(@NonNull final Bundle optionBundle) {
            this.bundleOptions = optionBundle;
            return this;
        }

        @Override
        public void start(@NonNull final Class<?> cls) {
            // All extras travel as one Bundle under EXTRA_MOYEEE_ARGUMENTS, not as top-level
            // Intent extras.
            final Intent intent = new Intent(baseActivity, cls)
                    .putExtra(EXTRA_MOYEEE_ARGUMENTS, bundleExtra);
            // setFlags replaces rather than merges. The Intent is new, so this applies exactly the
            // OR of all added flags.
            if(intentFlag != 0)
                intent.setFlags(intentFlag);

            // The Short key is unboxed to the int request code. The result returns to
            // baseActivity's onActivityResult with that same value.
            if(requestKey != null) {
                if(bundleOptions != null)
                    baseActivity.startActivityForResult(intent, requestKey, bundleOptions);
                else {
                    // With no options supplied, the slide animation is attached on API 16 and
                    // above. Older versions start with no options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        final ActivityOptions optionBundle = ActivityOptions.makeCustomAnimation(baseActivity, R.anim.translate_right_left_in, R.anim.translate_right_left_out);
                        baseActivity.startActivityForResult(intent, requestKey, optionBundle.toBundle());
                    } else
                        baseActivity.startActivityForResult(intent, requestKey, null);
                }
            } else {
                // Without a request key, the caller is finished right after the launch, so the new
                // screen takes its place. bundleOptions may be null here, which startActivity
                // treats as no options.
                baseActivity.startActivity(intent, bundleOptions);
                baseActivity.finish();
            }
        }
    }
}
