/*
 * Remembers the last seen online state for each subcontroller id and turns a change into one
 * online or offline event code. Example: online true first gives nothing, then false gives
 * OFFLINE, then false again gives nothing. forget removes the stored state, so the next
 * observation is silent again.
 */
package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import z9.spcore.proto.SpCoreProtoEnums;

/**
 * Derives a connectivity EDGE for a subcontroller from its observed online state.
 *
 * <p>The first observation of a sub is only recorded; it stays silent while the state
 * holds, and emits one online/offline edge the moment it flips.
 */
public final class SubcontrollerStateTracker {

    /**
     * Holds only the state after the most recent change or first sighting, one entry per id.
     */
    private final Map<String, Boolean> onlineBySub = new LinkedHashMap<>();

    /**
     * Apply one observation.
     *
     * @param subNiagaraId the sub's Niagara id (map key)
     * @param online       true = online
     * @return the edge to upload, or empty when silent
     */
    public List<SpCoreProtoEnums.EvtCode> onConnectivity(String subNiagaraId, boolean online) {
        List<SpCoreProtoEnums.EvtCode> events = new ArrayList<>();
        Boolean prev = onlineBySub.get(subNiagaraId);
        // No earlier state means no edge can be inferred, so the first observation only stores its
        // state.
        if (prev == null) {
            // First sight: record silently (don't infer a transition from nothing).
            onlineBySub.put(subNiagaraId, online);
        } else if (prev != online) {
            // Only an actual change produces an event, and the stored state is updated with it.
            events.add(online ? SpCoreProtoEnums.EvtCode.EvtCode_CONTROLLER_ONLINE
                    : SpCoreProtoEnums.EvtCode.EvtCode_CONTROLLER_OFFLINE);
            onlineBySub.put(subNiagaraId, online);
        }
        return events;
    }

    /** Forget a sub, so its next observation is treated as a first sight. */
    public void forget(String subNiagaraId) {
        onlineBySub.remove(subNiagaraId);
    }
}
