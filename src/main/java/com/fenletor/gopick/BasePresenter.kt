package com.fenletor.gopick

/**
 * Presenter for MVP pattern
 */
interface BasePresenter {}
