/*
 * Checks that RequestResultForwarder.onResponse picks its parser by the request's type (image
 * JSON, video VAST, or none for a plain Request) and reports to the request's listener. All calls
 * are direct and synchronous, with no server or looper.
 */
package com.jalvaren.sdk.logic.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvaren.sdk.logic.AdEnginesTest.Result;
import com.jalvaren.sdk.logic.ImageRequest;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.VideoRequest;
import com.jalvaren.sdk.model.video.VideoAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestResultForwarderTest {

    @Test
    public void answersAreParsedByTheKindOfRequest() {
        // an image ad missing a required key makes the answer unusable
        Result image = new Result();
        // The ad has only "tid", so parsing fails with ERROR_PARSE and no response is delivered.
        new RequestResultForwarder(ImageRequest.buildInstance("t", "s", 1, 1, 1, image))
                .onResponse("{\"ads\":{\"id\":\"r\",\"ad\":[{\"tid\":\"t1\"}]}}");
        assertEquals(RequestResultForwarder.ERROR_PARSE, image.error);
        assertNull(image.response);

        // a VAST error is handed on for the player to see
        Result video = new Result();
        new RequestResultForwarder(VideoRequest.buildInstance("t", "s", 1, 1, video))
                .onResponse("<VAST version=\"3.0\"><Error>none</Error></VAST>");
        // The error VAST still succeeds, with a model flagged isAdError.
        assertTrue(((VideoAds) video.response.model).isAdError());

        // other requests (tracking, the redirect log) carry no model
        Result other = new Result();
        // A plain Request with its listener set directly gets onSuccess with a null model.
        Request request = new Request();
        request.listener = other;
        new RequestResultForwarder(request).onResponse("{\"code\":0}");
        assertTrue(other.done);
        assertNull(other.response.model);
    }
}
