/*
 * The local copy of the z9 records that CardFormatResolver reads: credential templates, data
 * layouts and data formats, each kept in memory by its unid. A put replaces any record of the same
 * kind and unid.
 */
package z9.open.niagara.store;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import z9.spcore.proto.SpCoreProtoData;

/** In-memory store of template, layout and format records, keyed by unid. */
public final class Z9LocalStore {

    private final Map<Integer, SpCoreProtoData.CredTemplate> credTemplates = new LinkedHashMap<>();
    private final Map<Integer, SpCoreProtoData.DataLayout> dataLayouts = new LinkedHashMap<>();
    private final Map<Integer, SpCoreProtoData.DataFormat> dataFormats = new LinkedHashMap<>();

    public void putCredTemplate(SpCoreProtoData.CredTemplate t) { credTemplates.put(t.getUnid(), t); }
    public void putDataLayout(SpCoreProtoData.DataLayout l) { dataLayouts.put(l.getUnid(), l); }
    public void putDataFormat(SpCoreProtoData.DataFormat f) { dataFormats.put(f.getUnid(), f); }

    /** The credential template with this unid, or null. */
    public SpCoreProtoData.CredTemplate getCredTemplate(int unid) { return credTemplates.get(unid); }

    /** The data layout with this unid, or null. */
    public SpCoreProtoData.DataLayout getDataLayout(int unid) { return dataLayouts.get(unid); }

    /** The data format with this unid, or null. */
    public SpCoreProtoData.DataFormat getDataFormat(int unid) { return dataFormats.get(unid); }

    /** Every stored data format, in the order first put. */
    public Collection<SpCoreProtoData.DataFormat> allDataFormats() { return dataFormats.values(); }
}
