// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class DraftStepsUtils {
    /**
     * Redraws the step bar: control "step<i>" (1-based) gets "focus" (the focus step) and "enable"
     * (a step up to maxStep can be reached).
     */
    public static void resetSteps(int stepCount, String focusStep, String maxStep, IFormView view) {
        int focus = Integer.parseInt(focusStep);
        int max = maxStep == null ? focus : Math.max(focus, Integer.parseInt(maxStep));
        for (int i = 1; i <= stepCount; i++) {
            Map<String, Object> style = new HashMap<>();
            style.put("focus", i == focus);
            style.put("enable", i <= max);
            view.updateControlMetadata("step" + i, style);
        }
    }
}
