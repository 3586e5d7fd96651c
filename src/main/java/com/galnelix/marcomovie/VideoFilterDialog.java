/*
 * Shows a two-level filter picker. The first list has one entry per definition, labeled with its
 * current choice, plus a final clear-all entry, and picking a definition opens its choice list.
 * Non-TV devices use MobileShell drawer pickers and TV devices use AppDialog lists. Every pick
 * edits the shared selection map in place, keyed by the definition's dimension, and then runs
 * changed so the caller can refresh.
 */
package com.galnelix.marcomovie;

import java.util.List;
import java.util.Map;

final class VideoFilterDialog {
  static void show(
      final MainActivity activity,
      final List<VideoFilters.Definition> definitions,
      final Map<String, String> selection,
      final Runnable changed) {
    // One extra slot holds the clear-all entry, so its index equals definitions.size().
    String[] items = new String[definitions.size() + 1];
    for (int index = 0; index < definitions.size(); index++) {
      VideoFilters.Definition definition = definitions.get(index);
      // labelFor receives null for a dimension with no stored value.
      items[index] = definition.label + "："
          + definition.labelFor(selection.get(definition.dimension));
    }
    items[definitions.size()] = "清除全部筛选";
    if (!activity.isTvDevice()) {
      MobileShell.showDrawerPicker(activity, "影视筛选",
          "选择筛选维度，或一键重置当前筛选条件",
          items, -1, index -> {
            // Out-of-range indices, including -1, are dropped before the clear-all check.
            if (index < 0 || index > definitions.size()) {
              return;
            }
            if (index == definitions.size()) {
              selection.clear();
              changed.run();
              return;
            }
            VideoFilters.Definition definition = definitions.get(index);
            String[] choices = new String[definition.choices.size()];
            // Preselects the choice whose value matches the stored one; if none matches, the first
            // choice stays selected.
            int selected = 0;
            for (int choice = 0; choice < choices.length; choice++) {
              choices[choice] = definition.choices.get(choice).label;
              if (definition.choices.get(choice).value.equals(
                  selection.get(definition.dimension))) {
                selected = choice;
              }
            }
            MobileShell.showDrawerPicker(activity, definition.label,
                definition.remote ? "" : "按已加载影片资料筛选",
                choices, selected, position -> {
                  if (position < 0 || position >= definition.choices.size()) {
                    return;
                  }
                  String value = definition.choices.get(position).value;
                  // An empty choice value means no filter, so the dimension is removed rather than
                  // stored as empty.
                  if (value.isEmpty()) {
                    selection.remove(definition.dimension);
                  } else {
                    selection.put(definition.dimension, value);
                  }
                  changed.run();
                });
          });
      return;
    }
    // TV path: the same two levels built with AppDialog, where tapping a choice applies it at
    // once.
    new AppDialog.Builder(activity)
        .setTitle("影视筛选")
        .wrapChoices()
        .setItems(items, (dialog, index) -> {
          if (index == definitions.size()) {
            selection.clear();
            changed.run();
            return;
          }
          VideoFilters.Definition definition = definitions.get(index);
          String[] choices = new String[definition.choices.size()];
          int selected = 0;
          for (int choice = 0; choice < choices.length; choice++) {
            choices[choice] = definition.choices.get(choice).label;
            if (definition.choices.get(choice).value.equals(
                selection.get(definition.dimension))) {
              selected = choice;
            }
          }
          new AppDialog.Builder(activity)
              .setTitle(definition.label + (definition.remote ? ""
                  : " · 按已加载影片资料筛选"))
              .wrapChoices()
              .setSingleChoiceItems(choices, selected, (choiceDialog, choice) -> {
                String value = definition.choices.get(choice).value;
                if (value.isEmpty()) {
                  selection.remove(definition.dimension);
                } else {
                  selection.put(definition.dimension, value);
                }
                changed.run();
              })
              .setNegativeButton("取消", null)
              .show();
        })
        .setNegativeButton("关闭", null)
        .show();
  }
}
