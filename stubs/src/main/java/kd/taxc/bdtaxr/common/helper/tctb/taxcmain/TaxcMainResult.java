// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

/** The result of a tax-main-body query. */
public class TaxcMainResult<T> {
    private final T data;

    public TaxcMainResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
