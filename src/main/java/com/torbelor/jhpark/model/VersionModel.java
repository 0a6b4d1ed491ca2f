/*
 * Asks the server whether a newer app version exists and passes the Rx outcome to an
 * IRequestCallback. checkUpdate adds fixed product, platform and channel keys to the caller's map
 * and subscribes using the schedule from RxHelp.onlineSchedule. onNext passes the Version to
 * requestSuccess, onError passes the message to requestError, and onCompleted calls
 * requestComplete.
 */
package com.torbelor.jhpark.model;

import com.torbelor.jhpark.callback.IRequestCallback;
import com.torbelor.jhpark.http.entity.Version;
import com.torbelor.jhpark.http.manager.RetrofitManager;
import com.torbelor.jhpark.http.service.Service;
import com.torbelor.jhpark.utils.RxHelp;

import java.util.Map;

import rx.Subscriber;

public class VersionModel {
    private Service service= RetrofitManager.builder().build();

    public void checkUpdate(Map<String,Object> map,final IRequestCallback<Version> callback){
        // Changes the caller's own map and overwrites any Product, Platform or Channel values
        // already in it.
        map.put("Product", "iParkE01");
        map.put("Platform", "AndriodPhone");
        map.put("Channel", 0);
        service.checkUpdate(map).compose(RxHelp.<Version>onlineSchedule())
                .subscribe(new Subscriber<Version>() {
                    @Override
                    public void onCompleted() {
                        callback.requestComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Rx ends a stream with either onError or onCompleted, so requestComplete
                        // is not called after a failure; getMessage may return null.
                        callback.requestError(e.getMessage());
                    }

                    @Override
                    public void onNext(Version version) {
                        callback.requestSuccess(version);
                    }
                });
    }
}
