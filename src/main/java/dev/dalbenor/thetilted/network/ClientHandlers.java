package dev.dalbenor.thetilted.network;

import dev.dalbenor.thetilted.client.ContactChecks;
import dev.dalbenor.thetilted.client.IntroductionPresentation;
import dev.dalbenor.thetilted.client.fx.Dread;

/**
 * Client-side packet handlers, kept in their own class so client classes are only
 * loaded when these run on the client.
 */
final class ClientHandlers {
    private ClientHandlers() {}

    /**
     * Runs on the main thread, since each message is registered with consumerMainThread.
     */
    static void dread(TiltedNetwork.Dread p) { Dread.receive(p); }

    static void cue(TiltedNetwork.Cue p) { Dread.cue(p); }

    static void contact(TiltedNetwork.ContactCheck p) { ContactChecks.receive(p); }

    static void introduction(TiltedNetwork.IntroductionWatch p) { IntroductionPresentation.receive(p); }
}
