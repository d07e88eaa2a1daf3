/**
 * Runs the race on its own thread until the canvas's gameThread is replaced. Each pass either
 * pauses (canvas hidden or racePaused set) or steps the cars, checks them against the track,
 * repaints, throttles and checks for the finish. It shares state with RaceCanvas through that
 * object's fields and statics, such as currentTime, startTime, frameCount, frameSkip and the pause
 * timestamps, and it sets SkidLock.racePaused but never clears it itself. Within a simulated frame
 * the order is: steer, update and tick the player, advance the rival, test the player against
 * walls, resolve car contact, test the rival, then save both states. After the player's final lap
 * it plays a result jingle and, 100 frames later, reports the place to the midlet.
 */
public class GameLoop extends Thread {
    public RaceCanvas game;

    public GameLoop(RaceCanvas game) {
        this.game = game;
    }

    public synchronized void run() {
        long frameTime = 0L;
        // All the clocks start from the same instant, so elapsed race time is currentTime -
        // startTime and begins at 0.
        this.game.currentTime = System.currentTimeMillis();
        long lastSample = this.game.currentTime;
        long lastFrame = this.game.currentTime;
        this.game.startTime = this.game.currentTime;
        this.game.raceStartTime = this.game.currentTime;
        this.game.finishTime = 0L;
        int resumeCountdown = 0;
        Thread current = Thread.currentThread();

        try {
            // The loop has no flag of its own: it ends when another thread is stored in
            // gameThread, or when sleep throws InterruptedException.
            while(current == this.game.gameThread) {
                boolean shown;
                if (!this.game.isShown()) {
                    this.game.transitioning = true;
                    shown = false;
                    SkidLock.racePaused = true;
                    // Only the first hidden frame records the pause start, and later hidden frames
                    // keep that timestamp, so the whole absence is measured.
                    if (RaceCanvas.pauseStartTime == -1L) {
                        RaceCanvas.pauseStartTime = System.currentTimeMillis();
                    }

                    RaceCanvas.bannerLeft = SplashScreen.strings[47];
                    RaceCanvas.bannerRight = SplashScreen.strings[48];
                    resumeCountdown = 2;

                    try {
                        // Any exception from stopping is swallowed, so hiding the canvas cannot
                        // end the loop.
                        this.game.music.stop();
                    } catch (Exception e) {
                    }
                } else {
                    shown = true;
                    if (resumeCountdown > 0) {
                        --resumeCountdown;
                    }

                    // The first shown frame moves the countdown from 2 to 1 and resumes music
                    // exactly once per hide. racePaused is set again, so the simulation below
                    // stays skipped until it is cleared.
                    if (resumeCountdown == 1) {
                        try {
                            // playing is cleared first because start skips a player it believes is
                            // already running; the saved track is then replayed with loop count
                            // -1.
                            this.game.music.playing = false;
                            this.game.music.playTrack(this.game.music.track, -1);
                        } catch (Exception e) {
                        }

                        this.game.transitioning = false;
                        this.game.needsFullRedraw = true;
                        SkidLock.racePaused = true;
                        this.game.repaint();
                    }
                }

                if (shown) {
                    if (!SkidLock.racePaused) {
                        // This runs on the first unpaused frame after a pause and adds the pause
                        // length to startTime, so race time excludes it. For example, a 3000 ms
                        // pause moves startTime 3000 ms later, so elapsed time does not include
                        // those 3000 ms.
                        if (RaceCanvas.pauseStartTime != -1L) {
                            long now = System.currentTimeMillis();
                            RaceCanvas.pauseDuration = now - RaceCanvas.pauseStartTime;
                            this.game.startTime += RaceCanvas.pauseDuration;
                            RaceCanvas.pauseStartTime = -1L;
                            this.game.needsFullRedraw = true;
                            this.game.repaint();
                        }

                        // Once the player's lap passes track.laps, currentTime stops advancing and
                        // the race clock freezes.
                        if (RaceCanvas.playerCar.lap <= this.game.track.laps) {
                            this.game.currentTime = System.currentTimeMillis();
                        }

                        // recompute the rate every 100 frames
                        if (this.game.frameCount % 100 == 0) {
                            // Here frameTime is the time taken by the last 100 frames. It is
                            // raised to 1 when zero so the division below cannot fail.
                            frameTime = this.game.currentTime - lastSample;
                            lastSample = this.game.currentTime;
                            if (frameTime == 0L) {
                                ++frameTime;
                            }

                            // 100 frames over frameTime ms gives frames per second. For example,
                            // 5000 ms gives 100000 / 5000 = 20.
                            this.game.frameRate = 100000L / frameTime;
                        }

                        // The cars move only after the start countdown reaches stage 0.
                        if (this.game.countdownStage == 0 && !SkidLock.racePaused) {
                            RaceCanvas.playerCar.steer(RaceCanvas.steerX, RaceCanvas.steerY);
                            RaceCanvas.playerCar.update(this.game.frameCount);
                            RaceCanvas.playerCar.tick(this.game.frameRate);
                            // The rival is advanced only while playerLeads stays set. It is
                            // cleared below when the rival finishes first, which also stops the
                            // rival.
                            if (this.game.hasRival && this.game.playerLeads) {
                                // The rival alternates: even frames tick (waypoints and
                                // steering), odd frames update.
                                if ((this.game.frameCount & 1) == 0) {
                                    RaceCanvas.rivalCar.tick(this.game.frameRate);
                                } else {
                                    RaceCanvas.rivalCar.update(0);
                                }
                            }

                            // moveActor returns true when a wall stopped the car. frameSkip is set
                            // to 5 only on the first blocked frame, while the drift is ended on
                            // every blocked frame.
                            if (this.game.track.moveActor(RaceCanvas.playerCar)) {
                                if (!this.game.hitWall) {
                                    RaceCanvas.frameSkip = 5;
                                    this.game.hitWall = true;
                                }

                                this.game.finishDrift();
                            } else if (this.game.hitWall) {
                                this.game.hitWall = false;
                            }

                            if (this.game.hasRival) {
                                // Contact uses the same edge detection as walls: frameSkip is
                                // armed when contact begins, and touchingRival stays set until the
                                // cars separate.
                                if (this.game.track.resolveCollision(RaceCanvas.playerCar, RaceCanvas.rivalCar)) {
                                    if (!this.game.touchingRival) {
                                        RaceCanvas.frameSkip = 5;
                                        this.game.touchingRival = true;
                                    }
                                } else if (this.game.touchingRival) {
                                    this.game.touchingRival = false;
                                }

                                // The rival's wall test runs after the collision, so the velocity
                                // it just received is checked against walls in the same frame.
                                this.game.track.moveActor(RaceCanvas.rivalCar);
                            }

                            // States are saved only after walls and contact have adjusted the
                            // velocities.
                            RaceCanvas.playerCar.saveState();
                            if (this.game.hasRival) {
                                RaceCanvas.rivalCar.saveState();
                            }

                            // Re-arms the 5-frame countdown while contact lasts after the previous
                            // countdown has run out.
                            if ((this.game.touchingRival || this.game.hitWall) && RaceCanvas.frameSkip == 0) {
                                RaceCanvas.frameSkip = 5;
                            }

                            if (RaceCanvas.frameSkip == 5 && this.game.drawEnabled) {
                            }

                            // Counts down once per simulated frame and reaches 0 five frames after
                            // being armed.
                            if (RaceCanvas.frameSkip > 0) {
                                --RaceCanvas.frameSkip;
                            }
                        }

                        // frameCount advances only on frames that were repainted, so the rate sample
                        // and rival alternation skip message frames.
                        if (this.game.messageFlag == 0) {
                            this.game.repaint();
                            this.game.serviceRepaints();
                            ++this.game.frameCount;
                        } else if (!SkidLock.racePaused) {
                            this.game.messageFlag = 0;
                        }

                        // frameTime is reused here as the length of this single frame. After the
                        // finish currentTime stops, so this value is no longer refreshed.
                        if (RaceCanvas.playerCar.lap <= this.game.track.laps) {
                            this.game.currentTime = System.currentTimeMillis();
                            frameTime = this.game.currentTime - lastFrame;
                            lastFrame = this.game.currentTime;
                        }

                        // With autoStart set, the loop sleeps so each frame takes at least 65 ms;
                        // for example, a 40 ms frame sleeps 25 ms. Otherwise it only yields.
                        if (frameTime < 65L && this.game.autoStart) {
                            sleep(65L - frameTime);
                        } else {
                            yield();
                        }

                        if (SkidLock.racePaused) {
                            // Throttles the loop while paused.
                            sleep(100L);
                        }

                        if (RaceCanvas.playerCar.lap > this.game.track.laps) {
                            // After the finish, the player car is held at steer (0, -1) every
                            // frame, and framesSinceFinish counts frames toward the hand-off.
                            ++this.game.framesSinceFinish;
                            RaceCanvas.steerX = 0;
                            RaceCanvas.steerY = -1;
                            // finished makes this block run once per race.
                            if (!this.game.finished) {
                                if (this.game.music != null) {
                                    this.game.music.stop();
                                }

                                // The score is read before it is zeroed below, so this check sees
                                // the final score only on the finishing frame.
                                if (RaceCanvas.playerCar.score > 10000) {
                                    this.game.showScore();
                                }

                                // Whole seconds of race time; for example, 93500 ms elapsed gives
                                // 93.
                                this.game.finishTime = (int)(this.game.currentTime - this.game.startTime) / 1000;
                                this.game.finished = true;
                                // The lose jingle plays only when a rival exists and playerLeads
                                // was cleared. Races without a rival always get the win jingle.
                                if (!this.game.playerLeads && this.game.hasRival) {
                                    this.game.music.playTrack("/sound/jingle_lose_N60s.mid", 1);
                                } else {
                                    this.game.music.playTrack("/sound/jingle_win_N60s.mid", 1);
                                }
                            }

                            // Zeroed on every frame after the finish.
                            RaceCanvas.playerCar.score = 0;
                            // Exactly 100 frames after finishing, the race ends with place 2
                            // after a loss to the rival and 1 otherwise.
                            if (this.game.framesSinceFinish == 100L) {
                                if (!this.game.playerLeads && this.game.hasRival) {
                                    RaceCanvas.midlet.endRace(this.game.totalScore, this.game.bestDrift, 2);
                                } else {
                                    RaceCanvas.midlet.endRace(this.game.totalScore, this.game.bestDrift, 1);
                                }
                            }
                        }

                        // A rival that completes its laps while the player has not finished clears
                        // playerLeads, which decides the jingle and place 2 above.
                        if (RaceCanvas.rivalCar.lap > this.game.track.laps && !this.game.finished) {
                            this.game.playerLeads = false;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
        }

    }
}
