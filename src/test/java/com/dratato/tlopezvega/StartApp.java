package com.dratato.tlopezvega;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the launcher screen on a Robolectric device, prints the texts
 * it shows and saves a picture of it. Not part of the test suite (its name matches no test
 * pattern); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost device = new AppHost("device-start");
        Inicio inicio = device.launch(Inicio.class);
        System.out.println("---- " + inicio.getClass().getSimpleName() + " ----");
        System.out.print(device.screenText());
        File png = AppHost.screenshot(inicio.getWindow().getDecorView(), "inicio");
        System.out.println("---- screenshot: " + png.getAbsolutePath());
    }
}
