package com.garnera.superwordsearch;

/**
 * Per-theme state kept by ApplicationStorage.getLevelStates(), keyed by theme id. Nothing reads a
 * member of it yet.
 */
public class LevelState {
}
