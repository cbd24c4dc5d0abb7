/*
 * Keeps the current user's Firebase messaging token registered with the MDC server by running a
 * background thread that checks the registration state every 30 seconds. Each pass reads the user
 * saved under "cmregisteredforuser" in AppConfig. When a user is logged in, the pass calls
 * register() if that user differs from the stored one or if the "cmregisteredts" timestamp is
 * older than the threshold. register() fetches the token asynchronously, stores it as
 * "cmregisterid" and hands off to sendRegistrationToServer(), whose success callback records the
 * user and stops the thread.
 */
package com.belsaro.mdc.android.support.messaging;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.util.ThreadUtil;

/**
 * Esegue la registrazione di un utente al server per la ricezione delle notifiche Firebase.
 */
public class FrBaseRegistration implements AppConfig.ParamsKeys {

    public static String TAG = "FIREBASE_REGISTRATION";
    /**
     * Single shared instance; getInstance keeps the context passed on the first call and ignores
     * the contexts of later calls.
     */
    private static FrBaseRegistration instance = null;
    private static final int THREAD_PERIOD_MS = 30 * 1000; // 30 sec.

    /**
     * Indica agli Shared Parameters che l'utente non è definito (per poi forzare la registrazione)
     */
    private static final String UNDEFINED_USER = "-*UNDEFINED*-";

    private Context mContext;
    /**
     * Loop flag of the registration thread: set to true before the thread starts and cleared by
     * stopRegistration(), so the loop exits the next time it checks the flag.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Handle of the last started thread; each startRegistration() replaces it, so
     * stopRegistration() can interrupt only the newest thread.
     */
    private Thread mThread = null;


    private FrBaseRegistration(Context context) {
        mContext = context;
    }


    public static FrBaseRegistration getInstance(Context context) {
        if(instance == null) instance = new FrBaseRegistration(context);
        return instance;
    }


    public void startRegistration() {
        startRegistrationHelper();
        Logger.d(TAG, "FrBaseRegistration.startRegistration");
    }


    public void stopRegistration() {
        try {
            mIsRunning = false;
            // If startRegistration() was never called, mThread is still null; the resulting exception
            // is swallowed by the empty catch, so stopping before starting only logs.
            mThread.interrupt();
        }
        catch (Exception ex) {}
        Logger.d(TAG, "FrBaseRegistration.stopRegistration");
    }


    /**
     * Avvia l'elaborazione della registrazione.
     */
    private void startRegistrationHelper() {

        // Configurazione app
        final AppConfig config = AppConfig.getInstance();

        // Inizializza il parametro "cmregisteredforuser".
        // Indica se nella variabile "cmregisterid" è presente il valore della registrazione
        // effettuata per l'utente riportato in questo parametro.
        // È usato per verificare se è necessario effettuare la registrazione per un certo utente.
        config.setValue("cmregisteredforuser", UNDEFINED_USER);

        // Avvia thread di registrazione
        mThread = new Thread() {
            public void run() {

                Logger.d(TAG,  "FrBaseRegistration.startRegistrationHelper Thread started.");

                // Each pass re-reads login and config state, so a user change between passes is
                // picked up without restarting the thread.
                while(mIsRunning) {

                    // Registration STATUS
                    String registeredForUser = config.getStringValue("cmregisteredforuser");

                    // User info
                    AppLogin appLogin = AppLogin.getInstance();

                    // Definisce il periodo minimo (in millisecondi) entro il quale non è
                    // necessario effettuare la registrazione
                    final long MAX_VALID_TIME_MS = 1000L;

                    // Se non è un utente registrato non avvia la registrazione
                    if(!appLogin.isUserDefined()) {
                        // With no logged-in user nothing is registered, and the thread keeps
                        // polling until a user appears or the thread is stopped.
                        Logger.d(TAG,  "FrBaseRegistration.startRegistrationHelper skip registration because user is undefined.");
                    }

                    // Se l'utente da registrare è diverso da quello che è già stato registrato
                    // allora forza la registrazione.
                    else if(registeredForUser.equals(UNDEFINED_USER) ||
                            !registeredForUser.equals(appLogin.getUserParams().getServerUser())) {
                        // Reached on the first pass after startRegistration(), which reset the
                        // stored user to UNDEFINED_USER, and whenever a different server user logs
                        // in; the timestamp is not updated on this path.
                        register();
                    }

                    else {
                        // With MAX_VALID_TIME_MS at 1000 ms and a 30 000 ms pause between passes,
                        // a pass that reaches this branch after an earlier forced registration
                        // re-registers: for example, ts 100 000 and now 130 000 give 30 000 >=
                        // 1000.
                        long now = System.currentTimeMillis();

                        // Se l'ultima registrazione è stata effettuata molto tempo fa (MAX_VALID_TIME_MS)
                        // forza una nuova registarzione aggiornando il TIMESTAMP
                        if(now - config.getLongValue("cmregisteredts") >= MAX_VALID_TIME_MS) {
                            // The timestamp is saved before register() runs, so it marks the
                            // attempt rather than a confirmed registration.
                            config.setValue("cmregisteredts", now);
                            Logger.d(TAG,  "FrBaseRegistration.startRegistrationHelper force registration after maximum valid time");
                            register();
                        }

                        // Registrazione non necessaria
                        else {
                            Logger.d(TAG,  "FrBaseRegistration.startRegistrationHelper skip registration because user already registered.");
                        }
                    }

                    // Pausa fra una registrazione e la prossima
                    ThreadUtil.sleep(THREAD_PERIOD_MS);
                }

                Logger.d(TAG, "FrBaseRegistration.startRegistrationHelper Thread finished.");
            }
        };
        // The loop keeps running until sendRegistrationToServer() succeeds or stopRegistration()
        // is called; a failed token fetch or server call simply waits for the next pass.
        mIsRunning = true;
        mThread.start();
    }



    /**
     * Get the Firebase Registration ID (token)
     */
    private void register() {
        // An exception thrown while starting the request is logged and the pass continues;
        // failures of the asynchronous token task arrive in onComplete instead.
        try {

            // Sistema non configurato: skip registrazione
            if(AppLogin.getInstance().getConnectionParams().getServerUrl().isEmpty()) {
                // An empty server URL means the connection is not configured yet, so later passes
                // try again.
                return;
            }

            // Registrazione
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // The listener runs asynchronously, so register() has already returned
                            // and the thread may be sleeping when the token arrives.
                            if (!task.isSuccessful()) {
                                Logger.w(TAG, "register().onComplete Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            // Get the FCM registration token.
                            String token = task.getResult();

                            // Save the FCM registration token in the app configuration.
                            AppConfig config = AppConfig.getInstance();
                            // The token is stored even when empty, but only a non-empty token is
                            // sent to the server.
                            config.setValue("cmregisterid", token);
                            Logger.d(TAG, TAG, "register().onComplete FCM Token: {}", token);

                            // Send the FCM token to the server
                            if(!token.isEmpty()) {
                                sendRegistrationToServer();
                            }
                        }
                    });
        }

        catch (Exception ex) {
            Logger.e(ex);
        }
    }


    /**
     * Invia la registrazione al server
     */
    private void sendRegistrationToServer() {
        Logger.d(TAG, "FrBaseRegistration.sendRegistrationToServer");
        // The outcome of the server call arrives through this callback; only onSuccess ends the
        // polling.
        AppSyncProcess.getInstance().cmRegister(new AppSyncProcess.RegisterCmdCallback() {
            @Override
            public void onSuccess() {

                // Save UserID associato al registrationID proprio dell'utente loggato
                // e che servirà per definire se è necessario rigenerare un nuovo registrationID.
                // Questo valore deve essere impostato DOPO il riconoscimento da parte del server.
                AppConfig config = AppConfig.getInstance();
                // The login is read when the server answers, so the user logged in at that moment
                // is the one the loop later compares with getServerUser().
                config.setValue("cmregisteredforuser", AppLogin.getInstance().getUserParams().getServerUser());

                // Stoppa il thread di registrazione
                stopRegistration();

                Logger.d(TAG, TAG, "FrBaseRegistration.sendRegistrationToServer registered ({})", config.getStringValue("cmregisterid"));
            }

            @Override
            public void onFailure() {
                // Nothing is recorded on failure, so the stored user still differs and the
                // still-running loop calls register() again on a later pass.
                Logger.d(TAG, "FrBaseRegistration.sendRegistrationToServer failed");
            }
        });
    }
}
