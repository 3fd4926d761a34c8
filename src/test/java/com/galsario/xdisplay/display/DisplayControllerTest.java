/*
 * Checks DisplayController through its state and an observer that records "scale offsetX,offsetY"
 * at each notification, so both the values and the number of changes are asserted.
 */
package com.galsario.xdisplay.display;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that place the video in the session view: fit, zoom around a focus, pan. */
public class DisplayControllerTest {
    private final DisplayController controller = new DisplayController();
    private final DisplayState state = controller.getStatus();
    private final List<String> heard = new ArrayList<>();

    public DisplayControllerTest() {
        controller.addObserver((o, data) -> heard.add(((DisplayState) o).getScale() + " " + ((DisplayState) o).getOffsetX() + "," + ((DisplayState) o).getOffsetY()));
    }

    @Test
    public void fitsOnlyOnceBothSizesAreKnownThenCentresKeepingAspect() {
        controller.setVideoSize(1920, 1080);
        assertEquals(0, heard.size());

        controller.setViewSize(960, 600);
        // 960/1920 = 0.5 is below 600/1080, so the video is 960x540 and offsetY is (600 - 540) / 2
        // = 30.
        assertEquals(List.of("0.5 0,30"), heard);
    }

    @Test
    public void zoomKeepsThePointUnderTheFocusAndPanMovesTheVideo() {
        controller.setVideoSize(1920, 1080);
        controller.setViewSize(960, 540);
        // View point (300,200) shows video point (600,400).
        controller.setZoom(1.5f, 300, 200);
        // Fit gives 0.5 at 0,0; zoom 1.5 doubles it to 1, and offsetX = 300 - (300 - 0) * 1 / 0.5
        // = -300, offsetY = 200 - 200 * 2 = -200.
        assertEquals(1.5f, state.getZoom(), 0);
        assertEquals(1.0f, state.getScale(), 1e-6);
        assertEquals(300 - 600, state.getOffsetX());
        assertEquals(200 - 400, state.getOffsetY());

        controller.pan(40, -25);
        assertEquals(-260, state.getOffsetX());
        assertEquals(-225, state.getOffsetY());
        assertEquals(List.of("0.5 0,0", "1.0 -300,-200", "1.0 -260,-225"), heard);

        // A new size drops zoom and pan.
        controller.setViewSize(1920, 1080);
        // The new view size refits at 1920/1920 = 1, with zoom 0 and offset 0.
        assertEquals(0, state.getZoom(), 0);
        assertEquals(1.0f, state.getScale(), 0);
        assertEquals(0, state.getOffsetX());
    }
}
