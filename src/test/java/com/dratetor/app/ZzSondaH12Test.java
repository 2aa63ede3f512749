package com.dratetor.app;

import static com.dratetor.app.ReproductorEnVivoTest.*;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = ReproductorVodTest.SonidoAlReloj.class)
public class ZzSondaH12Test extends PruebaApp {
    @Test
    public void sonda() {
        entrar("demo", "demo1234");
        portadaCargada();
        Canal c = null;
        for (Canal x : Datos.peliculas) if (x.nombre.startsWith("El Faro")) c = x;
        abrir(Datos.peliculas, c, new Intent().putExtra("esVod", true));
        for (int n = 0; n < 40; n++) {
            System.out.println("SONDA st=" + jugador().getPlaybackState() + " pos=" + jugador().getCurrentPosition()
                + " up=" + android.os.SystemClock.uptimeMillis() + " real=" + System.currentTimeMillis() % 100000);
            pasar(500);
        }
    }
}
