/*
 * Holds one DiscussionInfo under the key discusscontent. It is null when that key is absent, so
 * check it before use.
 */
package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.google.gson.annotations.Expose;

public class DiscussContentResponse extends JsonResponse {
    @Expose
    private DiscussionInfo discusscontent;

    public DiscussionInfo getDiscusscontent() {
        return discusscontent;
    }
}
