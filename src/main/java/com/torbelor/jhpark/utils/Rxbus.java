/*
 * Application-wide event bus over one PublishSubject. post wraps a code and a payload in an Event;
 * register filters the stream to one code and unwraps the payload. Subscribers get only events
 * posted after they subscribe, on the thread that posted them, such as App's background thread.
 */
package com.torbelor.jhpark.utils;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 事件总线：按事件码投递，每个注册者都会收到该事件码的每次投递
 */
public class Rxbus {
    private static Rxbus instance;
    /**
     * SerializedSubject lets several threads call post at once without breaking the Rx delivery
     * contract.
     */
    private final Subject<Event, Event> bus = new SerializedSubject<>(PublishSubject.<Event>create());

    public static synchronized Rxbus getInstance() {
        if (instance == null) {
            instance = new Rxbus();
        }
        return instance;
    }

    public void post(int code, Object object) {
        bus.onNext(new Event(code, object));
    }

    public Observable register(final int code) {
        return bus.filter(new Func1<Event, Boolean>() {
            @Override
            public Boolean call(Event event) {
                return event.code == code;
            }
        }).map(new Func1<Event, Object>() {
            @Override
            public Object call(Event event) {
                return event.object;
            }
        });
    }

    private static class Event {
        private final int code;
        private final Object object;

        Event(int code, Object object) {
            this.code = code;
            this.object = object;
        }
    }
}
