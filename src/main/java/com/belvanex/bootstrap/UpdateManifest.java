/*
 * Parses a JSON update manifest into an immutable value, returning null instead of throwing for
 * anything unusable: text UpdateRules.looksLikeHtml flags, invalid JSON, a versionCode
 * UpdateRules.isUnknown reports, a non-positive size, a sha256 that is not 64 hex digits, or a url
 * UpdateRules.isTrustedApkUrl rejects for allowedHost.
 */
package com.belvanex.bootstrap;

import java.util.Locale;

import org.json.JSONObject;

/**
 * An update manifest. Every field is validated; a manifest that is malformed,
 * HTML, or points at an untrusted URL yields {@code null}.
 */
final class UpdateManifest {
    final long versionCode;
    final String versionName;
    final String url;
    final long size;
    final String sha256;

    private UpdateManifest(long versionCode, String versionName, String url, long size, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.size = size;
        this.sha256 = sha256;
    }

    static UpdateManifest parse(String body, String allowedHost) {
        if (body == null || UpdateRules.looksLikeHtml(body)) return null;
        try {
            JSONObject o = new JSONObject(body);
            long versionCode = o.optLong("versionCode", 0);
            String versionName = o.optString("versionName", "");
            String url = o.optString("url", "");
            long size = o.optLong("size", 0);
            // Trimmed and lowercased so mixed-case hex is accepted and kept in one form, e.g. AB12
            // becomes ab12.
            String sha = o.optString("sha256", "").trim().toLowerCase(Locale.ROOT);

            if (UpdateRules.isUnknown(versionCode)) return null;
            if (size <= 0 || sha.length() != 64) return null;
            if (!UpdateRules.isTrustedApkUrl(url, allowedHost)) return null;
            // Because the string is already lowercase, Character.digit gives -1 for anything
            // outside 0-9 and a-f.
            for (int i = 0; i < sha.length(); i++) {
                if (Character.digit(sha.charAt(i), 16) < 0) return null;
            }
            // An empty versionName falls back to the number, e.g. versionCode 42 gives "42".
            return new UpdateManifest(versionCode, versionName.isEmpty() ? String.valueOf(versionCode) : versionName,
                    url, size, sha);
        } catch (Exception e) {
            return null;
        }
    }
}
