package com.dratetor.app;

import static com.dratetor.app.ReproductorEnVivoTest.*;

import android.content.Intent;
import org.junit.Test;

public class ZzSondaH12Test extends PruebaApp {
    void ver(String q) {
        for (int n = 0; n < 16; n++) {
            System.out.println("SONDA " + q + " st=" + jugador().getPlaybackState() + " pw=" + jugador().getPlayWhenReady() + " playing=" + jugador().isPlaying() + " sup=" + jugador().getPlaybackSuppressionReason() + " pos=" + jugador().getCurrentPosition()
                + " dur=" + jugador().getDuration() + " buf=" + jugador().getBufferedPosition() + " err=" + jugador().getPlayerError() + " up=" + android.os.SystemClock.uptimeMillis() + " real=" + System.currentTimeMillis() % 100000);
            pasar(250);
        }
    }
    @Test
    public void sonda() {
        entrar("demo", "demo1234");
        portadaCargada();
        Canal c = null;
        for (Canal x : Datos.peliculas) if (x.nombre.startsWith("El Faro")) c = x;
        abrir(Datos.peliculas, c, new Intent().putExtra("esVod", true));
        ver("peli");
        ctl.pause().stop().destroy();
        for (Canal x : Datos.tv) if (x.nombre.startsWith("Noticias Uno")) c = x;
        abrir(Datos.tv, c, new Intent());
        ver("vivo");
    }
}
