/*
 * Each getter reads one model field and wraps it in Optional, so an empty value becomes a fixed
 * default instead of null: 0 for ids, and "" or the caller's default for strings.
 */
package kd.taxc.tcept.formplugin.draft;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcept.business.draft.CommonGetModelService;

/**
 * Base of the draft form plug-ins that are not bills. It holds the model reads that
 * CommonBillFormPlugin offers the bill plug-ins, under the same CommonGetModelService.
 */
public class CommonFormPlugin extends AbstractFormPlugin implements CommonGetModelService {

	/**
	 * Returns 0 instead of null when the field is empty.
	 */
	@Override
	public Long getModelObjLongId(String prop) {
		// The field holds a base data object, and its id is read only when that object is present.
		return Optional.ofNullable((DynamicObject) this.getModel().getValue(prop)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
	}

	/**
	 * Returns "" when the field is empty or the property is null.
	 */
	@Override
	public String getModelObjString(String prop, String name) {
		return getModelObjStringWithDefault(prop, name, "");
	}

	/**
	 * Returns defaultVal when the field is empty or the property is null.
	 */
	@Override
	public String getModelObjStringWithDefault(String prop, String name, String defaultVal) {
		return Optional.ofNullable((DynamicObject) this.getModel().getValue(prop)).map(s -> s.getString(name)).orElseGet(() -> defaultVal);
	}

	@Override
	public String getModelString(String prop) {
		// The value is cast to String, so a field of another type fails the cast. Only null
		// becomes "".
		return Optional.ofNullable((String) this.getModel().getValue(prop)).orElseGet(() -> "");
	}
}
