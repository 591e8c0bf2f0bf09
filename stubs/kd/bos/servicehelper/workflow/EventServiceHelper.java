// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.Store;

/**
 * Business events. The stand-in has no subscribers: a triggered event is recorded in the store
 * (wf_event: eventnumber, variables, triggertime) so a run shows what was raised.
 */
public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("wf_event");
        event.set("eventnumber", eventNumber);
        event.set("variables", variables);
        event.set("triggertime", TimeServiceHelper.now());
        Store.save(event);
    }
}
