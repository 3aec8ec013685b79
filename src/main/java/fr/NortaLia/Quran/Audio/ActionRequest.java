package fr.NortaLia.Quran.Audio;

/**
 * What an ActionHandler is asked to attach. The handlers only pass it through; it has no members.
 */
public final class ActionRequest {
}
