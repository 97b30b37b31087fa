/*
 * Declares one GET of app/binupd.js, parsed into GateWayVersionResult and emitted through an
 * RxJava Observable.
 */
package com.brilevan.ucanwell.zigbee.retrofit;

import com.brilevan.ucanwell.zigbee.result.GateWayVersionResult;

import retrofit2.http.GET;

import rx.Observable;

public interface GateWayVersionService {
    @GET("app/binupd.js")
    Observable<GateWayVersionResult> gatewayVersion();
}
