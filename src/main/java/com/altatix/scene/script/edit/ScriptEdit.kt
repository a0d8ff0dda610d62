package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One small, named edit to a script. Each edit is serializable as JSON; `op` is the wire name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "op")
@JsonSubTypes(
    JsonSubTypes.Type(value = SetHeading::class, name = "set_heading"),
    JsonSubTypes.Type(value = SetBlock::class, name = "set_block"),
    JsonSubTypes.Type(value = RemoveBlock::class, name = "remove_block"),
    JsonSubTypes.Type(value = SetLink::class, name = "set_link"),
    JsonSubTypes.Type(value = RemoveLink::class, name = "remove_link"),
    JsonSubTypes.Type(value = SetStep::class, name = "set_step"),
    JsonSubTypes.Type(value = InsertStep::class, name = "insert_step"),
    JsonSubTypes.Type(value = RemoveStep::class, name = "remove_step"),
    JsonSubTypes.Type(value = MoveStep::class, name = "move_step"),
    JsonSubTypes.Type(value = SetPin::class, name = "set_pin"),
    JsonSubTypes.Type(value = RemovePin::class, name = "remove_pin"),
    JsonSubTypes.Type(value = SetZone::class, name = "set_zone"),
    JsonSubTypes.Type(value = RemoveZone::class, name = "remove_zone"),
    JsonSubTypes.Type(value = SetPhase::class, name = "set_phase"),
    JsonSubTypes.Type(value = RemovePhase::class, name = "remove_phase")
)
/**
 * The op names are the JSON wire format, so renaming one stops stored edits from being read back.
 * A new edit type needs its own entry here, or Jackson cannot read it.
 */
sealed interface ScriptEdit {
    /** The script after this edit; throws [IllegalArgumentException] with the reason it cannot be made. */
    fun applyTo(script: SceneScript): SceneScript
}
