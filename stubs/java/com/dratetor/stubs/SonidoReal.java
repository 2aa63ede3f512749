/*
 * Reemplaza la salida de audio de un aparato: la sombra de Robolectric (ShadowAudioTrack) da por
 * sonado todo lo escrito al instante, y una película de 3 min acababa en un abrir y cerrar de ojos.
 * Aquí suena a su ritmo, con el reloj real (el mismo con el que ExoPlayer suaviza la posición);
 * pausa y vaciado como en Android. Lo demás de ShadowAudioTrack sigue igual.
 */
package com.dratetor.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class SonidoReal extends ShadowAudioTrack {

    @RealObject private AudioTrack pista;
    private long desde = -1, antes;   // ns desde que suena; cuadros que ya sonaron

    private long sonados() {
        return antes + (desde < 0 ? 0 : (System.nanoTime() - desde) * pista.getSampleRate() / 1_000_000_000L);
    }

    @Implementation @Override
    protected void play() { super.play(); if (desde < 0) desde = System.nanoTime(); }

    @Implementation
    protected void native_pause() { antes = getPlaybackHeadPosition(); desde = -1; }

    @Implementation @Override
    protected void flush() { super.flush(); antes = 0; if (desde >= 0) desde = System.nanoTime(); }

    /** Lo escrito que ya tuvo tiempo de sonar. */
    @Implementation @Override
    protected int getPlaybackHeadPosition() { return (int) Math.min(super.getPlaybackHeadPosition(), sonados()); }
}
