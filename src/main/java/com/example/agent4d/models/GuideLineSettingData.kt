/*
 * Holds one Setting in a var, so callers can replace it after construction.
 */
package com.example.agent4d.models

data class GuideLineSettingData (
	var Setting: Setting
)
