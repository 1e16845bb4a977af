package me.rensalio.xiaotonghua.parent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The plain (non-secret) parent settings; secrets live in [SecureSecretsStore]. */
val Context.parentSettingsStore: DataStore<Preferences> by preferencesDataStore(name = "parent_settings")
