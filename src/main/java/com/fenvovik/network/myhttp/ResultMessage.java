package com.fenvovik.network.myhttp;

/** The result of a submit, as handed to ISubmitHandler.onSuccess. */
public class ResultMessage {
}
