package com.belsaro.mdc.android.sync.model.response;

/**
 * Extra data of the services' sign-in answer: the same fields as the sync server's
 * (RespLoginExtraData), read into their own type for the services' converter.
 */
public final class GOALRespLoginExtraData extends RespLoginExtraData {
}
