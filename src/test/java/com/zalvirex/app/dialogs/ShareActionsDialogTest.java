/*
 * Checks makeSharingTextCropToXSymb at its limit of 90: null becomes empty, 90 characters are
 * kept, and 91 become 89 plus a single ellipsis character, still 90 long.
 */
package com.zalvirex.app.dialogs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShareActionsDialogTest {

    @Test
    public void sharingTextIsCutToTheLimitWithAnEllipsis() {
        String ninety = "x".repeat(90);
        assertEquals("", ShareActionsDialog.makeSharingTextCropToXSymb(null, 90));
        assertEquals(ninety, ShareActionsDialog.makeSharingTextCropToXSymb(ninety, 90));
        assertEquals("x".repeat(89) + "\u2026", ShareActionsDialog.makeSharingTextCropToXSymb(ninety + "y", 90));
    }
}
