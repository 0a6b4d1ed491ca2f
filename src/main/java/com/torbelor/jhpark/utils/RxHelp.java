/*
 * Reusable compose() transformer that subscribes upstream on the io scheduler and delivers results
 * on the Android main thread, so subscribers may touch views.
 */
package com.torbelor.jhpark.utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxHelp {

    /**
     * 网络请求：在io线程订阅，主线程回调
     */
    public static <T> Observable.Transformer<T, T> onlineSchedule() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
