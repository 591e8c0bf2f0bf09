// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.param;

import kd.bos.store.Store;

/** Form parameters, from the start's input ("parameters" by form number). */
public class ParameterReader {

    public static Object getBillParameter(String formId) {
        return Store.parameters().get(formId);
    }
}
