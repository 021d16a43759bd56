/*
 * Qualifiers that tell injected IO and main coroutine dispatchers apart, kept in class files but
 * not visible to reflection.
 */
package com.norvavex.bronline.launcher.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class IoDispatcher

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MainDispatcher
