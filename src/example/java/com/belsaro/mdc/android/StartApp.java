package com.belsaro.mdc.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.gui.view.MdcReactRootView;
import com.belsaro.mdc.android.modules.SessionModuleMdcReact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import keystore.AndroidKeyStoreProvider;

/**
 * The README's start example: the host's part of a start and no more. It starts the back-end
 * stand-in and points the app's backendurl setting at it, installs the device's keystore, and
 * once Robolectric has created App it launches the activity of the launcher intent, as Android
 * does. From there the app runs on its own; the example only plays the user (the sign-in form's
 * fields and button) and prints what each screen shows, with a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private int mScreens = 0;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        BackendServer server = BackendServer.start(0);
        try {
            AppConfig.getInstance().setValue("backendurl", server.getBaseUrl());
            System.out.println("Back-end stand-in on " + server.getBaseUrl());

            Intent launcher = App.getInstance().getPackageManager().getLaunchIntentForPackage(App.getInstance().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            FrmMdcApp app = (FrmMdcApp) Robolectric.buildActivity(launcherClass, launcher).setup().get();

            // Nobody is signed in: the app signs in as the server's guest and shows its bundle.
            awaitShown(app, "main");
            print("Main screen, guest", app.getWindow().getDecorView());

            // The bundle's sign-in button calls its SessionModule's logout (the stand-in runs no
            // JavaScript, so the example makes that one call as the bridge would).
            MdcReactRootView main = (MdcReactRootView) app.<ViewGroup>findViewById(R.id.ll_react_native).getChildAt(0);
            ((SessionModuleMdcReact) main.getMdcPackage().getMdcNativeModule("SessionModule")).logout();
            await(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
            Intent signInIntent = shadowOf(app).getNextStartedActivityForResult().intent;
            @SuppressWarnings("unchecked")
            Activity signIn = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(signInIntent.getComponent().getClassName()), signInIntent).setup().get();
            print("Sign-in screen", signIn.getWindow().getDecorView());

            // The user signs in with their own account: user and password instead of the social
            // buttons, the terms accepted.
            signIn.findViewById(R.id.lblLoginWithUserAndPasswordOrSSO).performClick();
            signIn.findViewById(R.id.chkPrivacyAndTerms).performClick();
            ((EditText) signIn.findViewById(R.id.txtUser)).setText("mario.rossi@example.com");
            ((EditText) signIn.findViewById(R.id.txtPwd)).setText("Password1");
            print("Sign-in screen, filled in", signIn.getWindow().getDecorView());
            signIn.findViewById(R.id.custom_signin_button).performClick();
            await(signIn::isFinishing);
            shadowOf(app).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            awaitShown(app, "main");
            print("Main screen, signed in", app.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper with its clock following real time until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                throw new AssertionError("the app did not get there" + (dialog != null && dialog.isShowing() ? "; it shows: " + texts(dialog.getWindow().getDecorView()) : ""));
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void awaitShown(FrmMdcApp app, String bundleId) throws InterruptedException {
        await(() -> {
            ViewGroup main = app.findViewById(R.id.ll_react_native);
            return main.getChildCount() > 0 && bundleId.equals(((MdcReactRootView) main.getChildAt(0)).getJSModuleName());
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? textView.getText().toString().replaceAll(".", "•") : textView.getText();
            CharSequence hint = textView.getHint();
            return text.length() > 0 ? "  " + text + "\n" : hint != null ? "  [" + hint + "]\n" : "";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private void print(String name, View screen) throws Exception {
        File png = new File("target/screens", String.format("%02d-%s.png", ++mScreens, name.toLowerCase().replaceAll("[^a-z]+", "-")));
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + png + ")\n" + texts(screen));
    }
}
