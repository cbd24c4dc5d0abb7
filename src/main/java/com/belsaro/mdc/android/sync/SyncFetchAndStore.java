/*
 * Fetches a body over HTTP and loads it into the app database, reporting each stage through an
 * SFSCallback. fetchAndStore checks network availability, then starts an asynchronous GET; a 200
 * response hands the body as a Message to loadDataHandler, which passes it to InputReader.loadData
 * and relays its outcomes. Every callback call is posted to mWorkerCallbackHandler, bound to the
 * looper of the thread that built this object, so callbacks run on that thread whichever thread
 * produced them. The returned int only says whether the request was started, not whether the fetch
 * or load succeeded.
 */
package com.belsaro.mdc.android.sync;

import android.os.Looper;
import android.os.Message;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.util.NetworkUtil;
import com.belsaro.mdc.android.support.os.OSHandler;
import com.belsaro.mdc.android.sync.callback.SFSCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import okhttp3.Request;

/**
 * Sync Fetch and Store methods
 */
public abstract class SyncFetchAndStore {

    /**
     * Working constants
     */
    public static final String TAG = "FETCH_AND_STORE_SYNC";

    /**
     * Return codes of fetchAndStore: RET_OK means the request was submitted and the real outcome
     * arrives later through the callback, RET_ERROR_GENERAL means building or submitting it threw,
     * and RET_ERROR_NETWORK means no network was available.
     */
    public static final int RET_OK = 0;
    public static final int RET_ERROR_GENERAL = 1;
    public static final int RET_ERROR_NETWORK = 2;

    /**
     * Working worker callback
     */
    private OSHandler mWorkerCallbackHandler;

    //Constructor
    public SyncFetchAndStore(){
        // Looper.myLooper() is read here, so the thread that constructs the object decides where
        // every SFSCallback method is later delivered.
        mWorkerCallbackHandler = new OSHandler(Looper.myLooper());
    }


    /**
     * Fetch data from URL and store them into app's DB
     * @param fetchUrl String
     * @param operationId String
     * @param callback SFSCallback
     * @return int return worker status
     */
    public int fetchAndStore(final String fetchUrl,
                             final String operationId,
                             final SFSCallback callback) {

        //Check connection
        if (App.getInstance().isNetworkAvailable()) {

            // Any exception while creating the handler or submitting the request is reported once
            // as GENERAL_ERROR and RET_ERROR_GENERAL is returned.
            try {

                //Handler that loads the fetched data into the database
                final OSHandler loadDataHandler = new OSHandler() {

                    @Override
                    public void handleMessage(Message message) {
                        // Any exception from the cast, the empty check or loadData ends up in the
                        // catch below as LOADING_DATA_ERROR with the exception message; a null
                        // body, for example, throws a NullPointerException at isEmpty.
                        try{

                            //Call callback start loading data
                            mWorkerCallbackHandler.post(
                                    () -> callback.onStartLoadingData()
                            );

                            //Get the body as a string format
                            final String data = (String) message.obj;
                            // The whole fetched body is logged before it is loaded.
                            Logger.d(data);

                            //Check fetch body data
                            if(!data.isEmpty()){

                                //Load data into database using the MDC standard
                                InputReader inputReader = new InputReader();
                                // The body is turned into bytes with getBytes(), which uses the
                                // platform default charset; of the loader events, only success,
                                // failure and insert/update reach the caller, while progress,
                                // clear and delete are dropped.
                                inputReader.loadData(data.getBytes(), 0, true, new InputReaderCallBack() {

                                    @Override
                                    public void onProgress(final String tableName, final int successCnt) {
                                    }

                                    @Override
                                    public void onSuccess(int dataVersion, boolean hasData,
                                                          boolean hasProfile, String redirect,
                                                          Set<String> preferencesGroup, boolean dataDeleted)
                                    {
                                        // The load details (data version, redirect, preference
                                        // groups, deletion flag) are ignored; the caller gets only
                                        // the operation id it passed in.
                                        Logger.d(TAG, "fetchAndStore InputReader.loadData.onSuccess");
                                        mWorkerCallbackHandler.post(
                                                () -> callback.onSuccess(operationId)
                                        );
                                    }

                                    @Override
                                    public void onFailure() {
                                        // The loader gives no failure detail, so the caller always
                                        // receives the fixed text "onFailure" as the error.
                                        Logger.d(TAG, "fetchAndStore InputReader.loadData.onFailure");
                                        mWorkerCallbackHandler.post(
                                                () -> callback.onFailure("LOADING_DATA_ERROR", "onFailure")
                                        );
                                    }


                                    @Override
                                    public void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> dataValues){
                                        // The lambda captures the list reference, so the caller
                                        // receives the same ArrayList object the loader passed
                                        // here.
                                        mWorkerCallbackHandler.post(
                                                () ->  callback.onDbInsertOrUpdate(tableName, dataValues)
                                        );
                                    }

                                    // Clearing events are not forwarded to the caller.
                                    @Override
                                    public void onDbClear() {
                                    }

                                    // Deletion events are not forwarded to the caller.
                                    @Override
                                    public void onDbDelete(String tableName, ArrayList<DataValues> dataValues) {
                                    }
                                });
                            } else {
                                // Nothing to load: the fetch is done
                                mWorkerCallbackHandler.post(
                                        () -> callback.onSuccess(operationId)
                                );
                            }

                        } catch (Exception e) {
                            // Reported as a loading failure, distinct from the HTTP_REQUEST_ERROR
                            // status used for fetch problems.
                            Logger.e(e);
                            mWorkerCallbackHandler.post(
                                    () ->  callback.onFailure("LOADING_DATA_ERROR", e.getMessage())
                            );
                        }
                    }
                };


                //Fetch by URL using a async call on OK response wil call the Handler
                MdcHttpClient.getInstance().asyncExecute(
                        new MdcHttpRequest(
                                NetworkUtil.getBaseUrl(fetchUrl),
                                new Request.Builder()
                                        .url(fetchUrl)
                                        .get()
                                        .build(),
                                MdcHttpRequest.RequestHeader.NONE
                        ), new MdcHttpRequestCallback() {

                            @Override
                            public void onResponse(MdcHttpResponse response) {
                                // Only status 200 counts as success; any other code, for example
                                // 404, gives onFailure("HTTP_REQUEST_ERROR", "Response code: 404")
                                // and the body is never read.
                                try{
                                    //Get response code
                                    final int respCode = response.code();

                                    //Check http response code
                                    if(respCode == 200){
                                        //Done fetch
                                        //Send the fetch data to the Handler to load that data
                                        Message msg = loadDataHandler.obtainMessage();
                                        // The body is read on the response thread and carried in
                                        // Message.obj, so parsing and loading happen on
                                        // loadDataHandler's thread instead.
                                        msg.obj = response.getBodyAsString();
                                        loadDataHandler.sendMessage(msg);

                                    }else{
                                        mWorkerCallbackHandler.post(
                                                () -> callback.onFailure("HTTP_REQUEST_ERROR", "Response code: " + respCode)
                                        );
                                    }

                                }catch (Exception e){
                                    Logger.e(e);
                                    // Exceptions while reading the code or body, or while queuing
                                    // the message, are reported with the same HTTP_REQUEST_ERROR
                                    // status as a non-200 code.
                                    mWorkerCallbackHandler.post(
                                            () ->  callback.onFailure("HTTP_REQUEST_ERROR", e.getMessage())
                                    );
                                }
                            }

                            @Override
                            public void onFailure(IOException e) {
                                // Transport failures with no response at all arrive here as an
                                // IOException.
                                Logger.e(e);
                                mWorkerCallbackHandler.post(
                                        () ->  callback.onFailure("HTTP_REQUEST_ERROR", e.getMessage())
                                );
                            }
                        }
                );

                // Returned as soon as the request is queued, before any response; success or
                // failure is known only through the callback.
                return RET_OK;

            } catch (Exception e) {
                Logger.e(e);
                mWorkerCallbackHandler.post(
                        () ->  callback.onFailure("GENERAL_ERROR", e.getMessage())
                );
                return RET_ERROR_GENERAL;
            }

        } else {
            // With no network the method returns at once and never calls the callback, so callers
            // must handle this code themselves.
            return RET_ERROR_NETWORK;
        }
    }
}
