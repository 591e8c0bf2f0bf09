// Stand-in replacement for the remote service bd/mpdm CardCircuitBreakerService (circuit breakers of work cards).
package kd.bd.mpdm.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the circuit-breaker list (entry cbentry) of work cards (mpdm_mrocardroute): a breaker is found by panel,
 * location and name, and added when the card lacks it.
 */
public class CardCircuitBreakerService {

    /**
     * For every breaker given, writes it onto each of its work cards with the related order ids; fails, changing
     * nothing, when a work card does not exist.
     */
    public OperationResult oprEntry(List<Map<String, Object>> cbInfo) {
        OperationResult result = new OperationResult();
        List<DynamicObject> cards = new ArrayList<>();
        for (Map<String, Object> cb : cbInfo) {
            for (Object cardId : ((Map<?, ?>) cb.get("workcard")).keySet()) {
                DynamicObject card = findCard(cards, cardId);
                if (card == null) {
                    result.setSuccess(false);
                    result.setMessage("工卡" + cardId + "不存在。");
                    return result;
                }
                DynamicObject breaker = null;
                for (DynamicObject row : card.getDynamicObjectCollection("cbentry")) {
                    if (same(row, cb, "cbpanel") && same(row, cb, "cblocation") && same(row, cb, "cbname")) {
                        breaker = row;
                    }
                }
                if (breaker == null) {
                    breaker = card.getDynamicObjectCollection("cbentry").addNew();
                    breaker.set("cbpanel", cb.get("cbpanel"));
                    breaker.set("cblocation", cb.get("cblocation"));
                    breaker.set("cbname", cb.get("cbname"));
                }
                breaker.set("ismodify", Boolean.valueOf(String.valueOf(cb.get("ismodify"))));
                breaker.set("mroorderids", joinIds((Collection<?>) cb.get("cbid")));
            }
        }
        SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));
        for (DynamicObject card : cards) {
            result.getSuccessPkIds().add(card.getPkValue());
        }
        return result;
    }

    private static DynamicObject findCard(List<DynamicObject> cards, Object cardId) {
        for (DynamicObject card : cards) {
            if (card.getPkValue().equals(cardId)) {
                return card;
            }
        }
        DynamicObject card = BusinessDataServiceHelper.loadSingle(cardId, "mpdm_mrocardroute");
        if (card != null) {
            cards.add(card);
        }
        return card;
    }

    private static boolean same(DynamicObject row, Map<String, Object> cb, String key) {
        return row.getString(key).equals(cb.get(key) == null ? "" : cb.get(key).toString());
    }

    private static String joinIds(Collection<?> ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }
}
