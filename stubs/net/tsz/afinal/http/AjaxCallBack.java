// Stand-in for afinal's AjaxCallBack: what FinalHttp calls on the main thread as a request
// progresses and ends.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    /**
     * afinal calls this only after progress(true, rate) has been set on the callback, whereas here
     * FinalHttp calls it after every chunk it reads during a download.
     */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
