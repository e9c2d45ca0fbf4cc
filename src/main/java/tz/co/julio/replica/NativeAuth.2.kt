/*
 * Each function reads or assigns the current value of the Compose state holder it is given, with
 * one read and write pair per field, toggle, country and step. None of them keeps state of its
 * own, so the caller owns every holder and the functions can be called in any order. Being private
 * and top level, they can be used only inside this file.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Small read and write helpers that get and set the compose state behind the
// auth screen's fields, country, toggles and step.

private fun readMode(mode: MutableState<String>): String = mode.value
/**
 * Assigning to a MutableState value makes Compose schedule recomposition of any composable that
 * read that state, so a write here can update the screen.
 */
private fun writeMode(mode: MutableState<String>, s: String) { mode.value = s }

private fun readConfirm(confirm: MutableState<String>): String = confirm.value
private fun writeConfirm(confirm: MutableState<String>, s: String) { confirm.value = s }

private fun readName(name: MutableState<String>): String = name.value
private fun writeName(name: MutableState<String>, s: String) { name.value = s }

private fun readPhone(phone: MutableState<String>): String = phone.value
private fun writePhone(phone: MutableState<String>, s: String) { phone.value = s }

private fun readCode(code: MutableState<String>): String = code.value
private fun writeCode(code: MutableState<String>, s: String) { code.value = s }

private fun readIdentifier(identifier: MutableState<String>): String = identifier.value
private fun writeIdentifier(identifier: MutableState<String>, s: String) { identifier.value = s }

private fun readPassword(password: MutableState<String>): String = password.value
private fun writePassword(password: MutableState<String>, s: String) { password.value = s }

private fun readLegalAccepted(legalAccepted: MutableState<Boolean>): Boolean = legalAccepted.value
private fun writeLegalAccepted(legalAccepted: MutableState<Boolean>, z: Boolean) { legalAccepted.value = z }

private fun readCountry(country: MutableState<CallingCountry>): CallingCountry = country.value
/**
 * The whole CallingCountry reference is replaced, which is the change Compose observes.
 */
private fun writeCountry(country: MutableState<CallingCountry>, value: CallingCountry) { country.value = value }

private fun readCountriesOpen(countriesOpen: MutableState<Boolean>): Boolean = countriesOpen.value
private fun writeCountriesOpen(countriesOpen: MutableState<Boolean>, z: Boolean) { countriesOpen.value = z }

private fun readDiscoverable(discoverable: MutableState<Boolean>): Boolean = discoverable.value
private fun writeDiscoverable(discoverable: MutableState<Boolean>, z: Boolean) { discoverable.value = z }

private fun readSharePhone(sharePhone: MutableState<Boolean>): Boolean = sharePhone.value
private fun writeSharePhone(sharePhone: MutableState<Boolean>, z: Boolean) { sharePhone.value = z }

/**
 * MutableIntState keeps a primitive Int through intValue, so nothing is boxed as it would be in a
 * MutableState<Int>.
 */
private fun readStep(step: MutableIntState): Int = step.intValue
/**
 * No range is checked, so any Int, including a negative one, is stored as given.
 */
private fun writeStep(step: MutableIntState, i: Int) { step.intValue = i }
