/*
 * Static helpers over a media3 DashManifest. getFormats flattens periods, adaptation sets and
 * representations into one list. getDefaultKIds scans those formats' DRM data for common-scheme
 * PSSH boxes, parses them, and collects their key ids without duplicates in first-seen order.
 */
package com.telrorix.shield.downloads.dash;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads formats and key ids from a parsed DASH manifest.
 */
public final class DashManifestHelper {

    private DashManifestHelper() {
    }

    /**
     * The Format of every representation, period by period, in manifest order.
     */
    public static List<Format> getFormats(DashManifest manifest) {
        // A format appears once per representation, so formats are not deduplicated here.
        List<Format> formats = new ArrayList<>();
        for (int i = 0; i < manifest.getPeriodCount(); i++) {
            for (AdaptationSet adaptationSet : manifest.getPeriod(i).adaptationSets) {
                for (Representation representation : adaptationSet.representations) {
                    formats.add(representation.format);
                }
            }
        }
        return formats;
    }

    /**
     * The manifest's default key ids (cenc:default_KID), each once, as UUID strings. The manifest
     * parser keeps them as the key ids of a common-scheme PSSH box in each format's DRM data.
     */
    public static List<String> getDefaultKIds(DashManifest manifest) {
        List<String> keyIds = new ArrayList<>();
        for (Format format : getFormats(manifest)) {
            DrmInitData drmInitData = format.drmInitData;
            // drmInitData is null for clear formats, which add no key ids.
            for (int i = 0; drmInitData != null && i < drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData schemeData = drmInitData.get(i);
                // Other DRM system UUIDs and scheme entries without bytes are skipped.
                if (!C.COMMON_PSSH_UUID.equals(schemeData.uuid) || schemeData.data == null) {
                    continue;
                }
                PsshAtomUtil.PsshAtom pssh = PsshAtomUtil.parsePsshAtom(schemeData.data);
                // parsePsshAtom returns null for bytes that are not a PSSH box, and keyIds is null
                // for version 0 boxes, which carry none.
                if (pssh != null && pssh.keyIds != null) {
                    for (UUID keyId : pssh.keyIds) {
                        // For example, an audio format and a video format sharing one key id give
                        // a one-element list.
                        if (!keyIds.contains(keyId.toString())) {
                            keyIds.add(keyId.toString());
                        }
                    }
                }
            }
        }
        return keyIds;
    }
}
