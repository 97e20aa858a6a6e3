package app.screen;

/** The game's root state, held by ScreenManager.rootState. */
public class GameState {
}
