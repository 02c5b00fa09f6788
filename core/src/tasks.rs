// Tasks, categories, the list view, the calendar and the attachment records of a list (core-spec 3.2).
use std::collections::BTreeMap;

use crate::core::TasksCore;
use crate::crypto;
use crate::dates;
use crate::error::{CoreError, Res};
use crate::gen_types::*;
use crate::model::{Category, DroppedFile, Op, State, Task, DEFAULT_CATEGORIES};

const TITLE_MAX: usize = 500;
const CATEGORY_MAX: usize = 80;
const NOTE_MAX: usize = 4000;
/// Days a dropped attachment file stays on the relay before the sweep takes it (undo window).
const SWEEP_GRACE_DAYS: i64 = 7;

fn title(t: &str, max: usize) -> Res<String> {
    let t = t.trim();
    if t.is_empty() || t.chars().count() > max {
        return Err(CoreError::InvalidTitle);
    }
    Ok(t.to_string())
}

/// Two-letter initials of a member's name ("?" without a name).
pub fn initials(name: Option<&str>) -> String {
    let words: Vec<&str> = name.unwrap_or("").split_whitespace().collect();
    let s: String = match words.len() {
        0 => "?".into(),
        1 => words[0].chars().take(2).collect(),
        _ => words.iter().take(2).filter_map(|w| w.chars().next()).collect(),
    };
    s.to_uppercase()
}

fn writable(s: &State) -> Res<()> {
    match s.me() {
        Some(m) if m.active && !s.removed_mark => Ok(()),
        _ => Err(CoreError::NotAllowed),
    }
}

fn live_task<'a>(s: &'a mut State, id: &str) -> Res<&'a mut Task> {
    match s.task_mut(id) {
        Some(t) if !t.deleted => Ok(t),
        _ => Err(CoreError::NotFound),
    }
}

fn children<'a>(s: &'a State, id: &'a str) -> impl Iterator<Item = &'a Task> + 'a {
    s.tasks.iter().filter(move |t| t.parent_id.as_deref() == Some(id) && !t.deleted)
}

/// Instant "2026-12-16T21:00:00Z" -> its date, for comparisons in days.
fn day_of(instant: &str) -> Option<i64> {
    dates::parse(instant.get(..10)?).ok()
}

fn check_assignee(s: &State, member_id: &Option<String>) -> Res<()> {
    if let Some(m) = member_id {
        match s.member(m) {
            Some(x) if x.active => {}
            _ => return Err(CoreError::NotAllowed),
        }
    }
    Ok(())
}

fn info(a: &NewAttachment, added_by: String, added_on: String) -> AttachmentInfo {
    AttachmentInfo {
        id: a.id.clone(),
        name: a.name.clone(),
        media_type: a.media_type.clone(),
        size: a.size,
        sha256: a.sha256.clone(),
        key: a.key.clone(),
        file_id: a.file_id.clone(),
        chunks: a.chunks,
        thumb_file_id: a.thumb_file_id.clone(),
        kind: a.kind,
        added_by,
        added_on,
        edited_by: None,
        edited_on: None,
    }
}

fn drop_files(s: &mut State, a: &AttachmentInfo, now: &str) {
    for f in std::iter::once(Some(a.file_id.clone())).chain(std::iter::once(a.thumb_file_id.clone())).flatten() {
        let file = DroppedFile { file_id: f, dropped_on: now.to_string() };
        s.apply(&Op::Dropped { file: file.clone() });
        s.outbox.push(Op::Dropped { file });
    }
}

impl TasksCore {
    pub fn categories(&self) -> Res<Vec<CategoryInfo>> {
        self.read(|s| {
            let mut c: Vec<&Category> = s.categories.iter().filter(|c| !c.deleted).collect();
            c.sort_by_key(|c| c.order);
            Ok(c.into_iter().map(|c| CategoryInfo { id: c.id.clone(), name: c.name.clone(), color: c.color.clone() }).collect())
        })
    }

    pub fn category_task_count(&self, id: String) -> Res<u32> {
        self.read(|s| Ok(s.tasks.iter().filter(|t| t.category_id == id && !t.deleted).count() as u32))
    }

    pub fn add_category(&self, name: String) -> Res<String> {
        let name = title(&name, CATEGORY_MAX)?;
        self.write(|s| {
            writable(s)?;
            let used = s.categories.len();
            let order = s.order();
            let c = Category {
                id: crypto::new_id(),
                name,
                color: DEFAULT_CATEGORIES[used % DEFAULT_CATEGORIES.len()].1.to_string(),
                deleted: false,
                order,
            };
            let id = c.id.clone();
            s.categories.push(c);
            s.emit_category(&id);
            Ok(id)
        })
    }

    pub fn rename_category(&self, id: String, name: String) -> Res<()> {
        let name = title(&name, CATEGORY_MAX)?;
        self.write(|s| {
            writable(s)?;
            let c = s.categories.iter_mut().find(|c| c.id == id && !c.deleted).ok_or(CoreError::NotFound)?;
            c.name = name;
            s.emit_category(&id);
            Ok(())
        })
    }

    /// Deletes the category and the tasks in it; restore_category brings both back.
    pub fn delete_category(&self, id: String) -> Res<()> {
        self.write(|s| {
            writable(s)?;
            let c = s.categories.iter_mut().find(|c| c.id == id && !c.deleted).ok_or(CoreError::NotFound)?;
            c.deleted = true;
            s.emit_category(&id);
            let tag = format!("category:{id}");
            let ids: Vec<String> = s.tasks.iter().filter(|t| t.category_id == id && !t.deleted).map(|t| t.id.clone()).collect();
            for tid in ids {
                let t = s.task_mut(&tid).unwrap();
                t.deleted = true;
                t.deleted_with = Some(tag.clone());
                s.emit_task(&tid);
            }
            Ok(())
        })
    }

    pub fn restore_category(&self, id: String) -> Res<()> {
        self.write(|s| {
            writable(s)?;
            let c = s.categories.iter_mut().find(|c| c.id == id).ok_or(CoreError::NotFound)?;
            c.deleted = false;
            s.emit_category(&id);
            let tag = format!("category:{id}");
            let ids: Vec<String> = s.tasks.iter().filter(|t| t.deleted_with.as_deref() == Some(&tag)).map(|t| t.id.clone()).collect();
            for tid in ids {
                let t = s.task_mut(&tid).unwrap();
                t.deleted = false;
                t.deleted_with = None;
                s.emit_task(&tid);
            }
            Ok(())
        })
    }

    pub fn default_due(&self, today: String) -> Res<String> {
        Ok(dates::format(dates::parse(&today)?))
    }

    pub fn add_task(&self, title_: String, category_id: Option<String>, due: Option<String>, parent_id: Option<String>, today: String) -> Res<String> {
        let t = title(&title_, TITLE_MAX)?;
        let due = dates::normalize(due)?;
        dates::parse(&today)?;
        let parent_id = parent_id.filter(|p| !p.is_empty());
        self.write(|s| {
            writable(s)?;
            let category_id = match &parent_id {
                Some(p) => {
                    let parent = s.task(p).filter(|x| !x.deleted).ok_or(CoreError::NotFound)?;
                    if parent.parent_id.is_some() {
                        return Err(CoreError::NotAllowed);
                    }
                    parent.category_id.clone()
                }
                None => match category_id.filter(|c| !c.is_empty()) {
                    Some(c) => {
                        s.category(&c).filter(|x| !x.deleted).ok_or(CoreError::NotFound)?;
                        c
                    }
                    None => {
                        let mut live: Vec<&Category> = s.categories.iter().filter(|c| !c.deleted).collect();
                        live.sort_by_key(|c| c.order);
                        match live.first() {
                            Some(c) => c.id.clone(),
                            None => {
                                let order = s.order();
                                let (n, col) = DEFAULT_CATEGORIES[DEFAULT_CATEGORIES.len() - 1];
                                let c = Category { id: crypto::new_id(), name: n.into(), color: col.into(), deleted: false, order };
                                let id = c.id.clone();
                                s.categories.push(c);
                                s.emit_category(&id);
                                id
                            }
                        }
                    }
                },
            };
            let order = s.order();
            let task = Task {
                id: crypto::new_id(),
                title: t,
                category_id,
                due,
                completed: false,
                completed_on: None,
                parent_id,
                assignee_id: None,
                note: None,
                repeat: Repeat::None,
                deleted: false,
                deleted_with: None,
                rolled_from: None,
                anchor: None,
                order,
                attachments: Vec::new(),
            };
            let id = task.id.clone();
            s.tasks.push(task);
            s.emit_task(&id);
            Ok(id)
        })
    }

    pub fn update_task(&self, id: String, edit: TaskEdit) -> Res<()> {
        let t = title(&edit.title, TITLE_MAX)?;
        // None leaves the due date as it is; "" clears it (EditSheet.buildEdit).
        let due = match edit.due {
            None => None,
            Some(d) => Some(dates::normalize(Some(d))?),
        };
        if let Some(n) = &edit.note {
            if n.chars().count() > NOTE_MAX {
                return Err(CoreError::InvalidInput);
            }
        }
        self.write(|s| {
            writable(s)?;
            let is_sub = live_task(s, &id)?.parent_id.is_some();
            if !is_sub && !edit.category_id.is_empty() {
                s.category(&edit.category_id).filter(|c| !c.deleted).ok_or(CoreError::NotFound)?;
            }
            let task = live_task(s, &id)?;
            task.title = t;
            if let Some(d) = due {
                task.due = d;
                task.anchor = None;
            }
            if let Some(n) = edit.note {
                task.note = if n.trim().is_empty() { None } else { Some(n) };
            }
            if let Some(r) = edit.repeat {
                if r != task.repeat {
                    task.anchor = None;
                }
                task.repeat = r;
            }
            let mut moved = Vec::new();
            if !is_sub && !edit.category_id.is_empty() && task.category_id != edit.category_id {
                task.category_id = edit.category_id.clone();
                moved = s.tasks.iter().filter(|c| c.parent_id.as_deref() == Some(&id)).map(|c| c.id.clone()).collect();
            }
            for c in &moved {
                s.task_mut(c).unwrap().category_id = edit.category_id.clone();
                s.emit_task(c);
            }
            s.emit_task(&id);
            Ok(())
        })
    }

    pub fn set_task_due(&self, id: String, due: Option<String>) -> Res<()> {
        let due = dates::normalize(due)?;
        self.write(|s| {
            writable(s)?;
            let t = live_task(s, &id)?;
            t.due = due;
            t.anchor = None;
            s.emit_task(&id);
            Ok(())
        })
    }

    /// Completes a task; a repeating one instead moves its due date to the next occurrence after today.
    pub fn complete_task(&self, id: String, today: String) -> Res<()> {
        let today_n = dates::parse(&today)?;
        self.write(|s| {
            writable(s)?;
            let t = live_task(s, &id)?;
            if t.repeat != Repeat::None {
                let due = t.due.as_deref().map(dates::parse).transpose()?;
                let from = match t.anchor.as_deref().map(dates::parse).transpose()?.or(due) {
                    Some(d) => d,
                    None => today_n,
                };
                let floor = due.unwrap_or(today_n).max(today_n);
                let mut k = 1;
                while dates::nth(from, t.repeat, k) <= floor {
                    k += 1;
                }
                let next = dates::nth(from, t.repeat, k);
                t.anchor = Some(dates::format(from));
                t.rolled_from = t.due.clone().or(Some(String::new()));
                t.due = Some(dates::format(next));
                t.completed = false;
            } else {
                t.completed = true;
                t.completed_on = Some(dates::format(today_n));
                t.rolled_from = None;
            }
            s.emit_task(&id);
            Ok(())
        })
    }

    /// Reopens a completed task, or moves a repeating task back to the due date it had before its
    /// last completion.
    pub fn reopen_task(&self, id: String) -> Res<()> {
        self.write(|s| {
            writable(s)?;
            let t = live_task(s, &id)?;
            if t.completed {
                t.completed = false;
                t.completed_on = None;
            } else if let Some(prev) = t.rolled_from.take() {
                t.due = if prev.is_empty() { None } else { Some(prev) };
            }
            s.emit_task(&id);
            Ok(())
        })
    }

    pub fn delete_task(&self, id: String) -> Res<()> {
        self.write(|s| {
            writable(s)?;
            live_task(s, &id)?;
            let kids: Vec<String> = children(s, &id).map(|t| t.id.clone()).collect();
            let t = s.task_mut(&id).unwrap();
            t.deleted = true;
            t.deleted_with = None;
            s.emit_task(&id);
            for k in kids {
                let c = s.task_mut(&k).unwrap();
                c.deleted = true;
                c.deleted_with = Some(format!("task:{id}"));
                s.emit_task(&k);
            }
            Ok(())
        })
    }

    pub fn restore_task(&self, id: String) -> Res<()> {
        self.write(|s| {
            writable(s)?;
            let t = s.task_mut(&id).ok_or(CoreError::NotFound)?;
            t.deleted = false;
            t.deleted_with = None;
            let cat = t.category_id.clone();
            s.emit_task(&id);
            let tag = format!("task:{id}");
            let kids: Vec<String> = s.tasks.iter().filter(|t| t.deleted_with.as_deref() == Some(&tag)).map(|t| t.id.clone()).collect();
            for k in kids {
                let c = s.task_mut(&k).unwrap();
                c.deleted = false;
                c.deleted_with = None;
                s.emit_task(&k);
            }
            // A task restored into a deleted category brings the category back.
            if s.category(&cat).map(|c| c.deleted).unwrap_or(false) {
                s.categories.iter_mut().find(|c| c.id == cat).unwrap().deleted = false;
                s.emit_category(&cat);
            }
            Ok(())
        })
    }

    pub fn set_task_assignee(&self, task_id: String, member_id: Option<String>) -> Res<()> {
        self.swap_task_assignee(task_id, member_id).map(|_| ())
    }

    /// Sets the assignee (None or "" = nobody) and returns the previous one.
    pub fn swap_task_assignee(&self, task_id: String, member_id: Option<String>) -> Res<Option<String>> {
        let member_id = member_id.filter(|m| !m.is_empty());
        self.write(|s| {
            writable(s)?;
            check_assignee(s, &member_id)?;
            let t = live_task(s, &task_id)?;
            let prev = std::mem::replace(&mut t.assignee_id, member_id);
            s.emit_task(&task_id);
            Ok(prev)
        })
    }

    /// Puts `previous` back only while the assignee is still `expected`.
    pub fn restore_task_assignee(&self, task_id: String, expected: String, previous: Option<String>) -> Res<bool> {
        let previous = previous.filter(|m| !m.is_empty());
        let expected = Some(expected).filter(|m| !m.is_empty());
        self.write(|s| {
            writable(s)?;
            if live_task(s, &task_id)?.assignee_id != expected {
                return Ok(false);
            }
            check_assignee(s, &previous)?;
            live_task(s, &task_id)?.assignee_id = previous;
            s.emit_task(&task_id);
            Ok(true)
        })
    }

    pub fn task(&self, id: String) -> Res<Option<TaskDetail>> {
        self.read(|s| {
            let Some(t) = s.task(&id).filter(|t| !t.deleted) else { return Ok(None) };
            Ok(Some(TaskDetail {
                id: t.id.clone(),
                title: t.title.clone(),
                category_id: t.category_id.clone(),
                due: t.due.clone(),
                completed: completed(s, t),
                parent_id: t.parent_id.clone(),
                subtask_count: children(s, &t.id).count() as u32,
                assignee_id: t.assignee_id.clone(),
                note: t.note.clone(),
                repeat: t.repeat,
                attachments: t.attachments.clone(),
            }))
        })
    }

    /// True for any task the store knows, deleted ones included.
    pub fn task_exists(&self, id: String) -> Res<bool> {
        self.read(|s| Ok(s.task(&id).is_some()))
    }

    pub fn task_list(&self, today: String, filter: ListFilter) -> Res<TaskList> {
        let today = dates::parse(&today)?;
        let day = match &filter.day {
            Some(d) if !d.is_empty() => Some(dates::parse(d)?),
            _ => None,
        };
        self.read(|s| Ok(build_list(s, today, &filter, day)))
    }

    pub fn calendar_month(&self, today: String, year: i32, month: u8, mine: bool) -> Res<CalendarMonth> {
        let today = dates::parse(&today)?;
        if !(1..=12).contains(&month) {
            return Err(CoreError::InvalidDate);
        }
        let first = dates::days_from_civil(year as i64, month as u32, 1);
        let last = first + dates::days_in_month(year as i64, month as u32) as i64 - 1;
        self.read(|s| {
            let mut days: BTreeMap<i64, CalendarDay> = BTreeMap::new();
            for t in s.tasks.iter().filter(|t| !t.deleted && !completed(s, t)) {
                if mine && t.assignee_id.as_deref() != Some(&s.member_id) {
                    continue;
                }
                if children(s, &t.id).next().is_some() {
                    continue;
                }
                let Some(due) = t.due.as_deref().and_then(|d| dates::parse(d).ok()) else { continue };
                let color = s.category(&t.category_id).map(|c| c.color.clone()).unwrap_or_default();
                let base = t.anchor.as_deref().and_then(|a| dates::parse(a).ok()).filter(|a| *a <= due).unwrap_or(due);
                let (mut d, mut k) = (due, 0);
                while d <= last {
                    if d >= first {
                        let e = days.entry(d).or_insert_with(|| CalendarDay { date: dates::format(d), dots: vec![], total: 0, overdue: false });
                        e.dots.push(color.clone());
                        e.total += 1;
                        e.overdue |= d < today;
                    }
                    if t.repeat == Repeat::None {
                        break;
                    }
                    while dates::nth(base, t.repeat, k) <= d {
                        k += 1;
                    }
                    d = dates::nth(base, t.repeat, k);
                }
            }
            Ok(CalendarMonth { days: days.into_values().collect(), week_starts_on: s.week_starts_on.clone() })
        })
    }

    // ---- attachments ----

    pub fn add_attachment(&self, task_id: String, a: NewAttachment, now: String) -> Res<()> {
        self.write(|s| {
            writable(s)?;
            let me = s.member_id.clone();
            let t = live_task(s, &task_id)?;
            if t.attachments.iter().any(|x| x.id == a.id) {
                return Ok(());
            }
            t.attachments.push(info(&a, me, now));
            s.emit_task(&task_id);
            Ok(())
        })
    }

    pub fn replace_attachment_file(&self, task_id: String, attachment_id: String, a: NewAttachment, now: String) -> Res<()> {
        self.write(|s| {
            writable(s)?;
            let me = s.member_id.clone();
            let t = live_task(s, &task_id)?;
            let old = t.attachments.iter_mut().find(|x| x.id == attachment_id).ok_or(CoreError::NotFound)?;
            let prev = old.clone();
            let mut next = info(&a, prev.added_by.clone(), prev.added_on.clone());
            next.id = prev.id.clone();
            next.edited_by = Some(me);
            next.edited_on = Some(now.clone());
            *old = next;
            s.emit_task(&task_id);
            drop_files(s, &prev, &now);
            Ok(())
        })
    }

    pub fn remove_attachment(&self, task_id: String, attachment_id: String, now: String) -> Res<()> {
        self.write(|s| {
            writable(s)?;
            let t = live_task(s, &task_id)?;
            let i = t.attachments.iter().position(|x| x.id == attachment_id).ok_or(CoreError::NotFound)?;
            let a = t.attachments.remove(i);
            s.emit_task(&task_id);
            drop_files(s, &a, &now);
            Ok(())
        })
    }

    /// Relay files that no attachment of this list references any more (live, deleted or kept for
    /// undo), once their grace period has passed.
    pub fn files_to_sweep(&self, relay_files: Vec<RelayFile>, now: String) -> Res<Vec<String>> {
        let now_d = day_of(&now).ok_or(CoreError::InvalidDate)?;
        self.read(|s| {
            let used = referenced(s, false);
            Ok(relay_files
                .into_iter()
                .filter(|f| !f.deleting && f.finished_on.is_some() && !used.contains(&f.file_id))
                .filter(|f| match s.dropped_files.iter().find(|d| d.file_id == f.file_id) {
                    Some(d) => day_of(&d.dropped_on).map(|x| now_d - x >= SWEEP_GRACE_DAYS).unwrap_or(true),
                    None => f.finished_on.as_deref().and_then(day_of).map(|x| now_d - x >= SWEEP_GRACE_DAYS).unwrap_or(false),
                })
                .map(|f| f.file_id)
                .collect())
        })
    }

    /// Relay files marked for deletion that a live attachment still needs.
    pub fn files_to_restore(&self, relay_files: Vec<RelayFile>) -> Res<Vec<String>> {
        self.read(|s| {
            let used = referenced(s, true);
            Ok(relay_files.into_iter().filter(|f| f.deleting && used.contains(&f.file_id)).map(|f| f.file_id).collect())
        })
    }

    pub fn snapshot_json(&self) -> Res<String> {
        self.read(|s| {
            let v = serde_json::json!({
                "list_id": s.list_id, "name": s.name, "deleted": s.deleted,
                "categories": s.categories, "tasks": s.tasks, "members": s.members,
            });
            Ok(v.to_string())
        })
    }

    pub fn export_snapshot(&self) -> Res<Vec<u8>> {
        self.snapshot_json().map(|s| s.into_bytes())
    }
}

fn referenced(s: &State, live_only: bool) -> std::collections::HashSet<String> {
    s.tasks
        .iter()
        .filter(|t| !live_only || !t.deleted)
        .flat_map(|t| t.attachments.iter())
        .flat_map(|a| std::iter::once(a.file_id.clone()).chain(a.thumb_file_id.clone()))
        .collect()
}

/// A group is complete when all its subtasks are.
fn completed(s: &State, t: &Task) -> bool {
    let kids: Vec<&Task> = children(s, &t.id).collect();
    if kids.is_empty() { t.completed } else { kids.iter().all(|k| k.completed) }
}

struct View<'a> {
    s: &'a State,
    today: i64,
    filter: &'a ListFilter,
    day: Option<i64>,
}

impl View<'_> {
    fn due(&self, t: &Task) -> Option<i64> {
        t.due.as_deref().and_then(|d| dates::parse(d).ok())
    }
    fn overdue(&self, t: &Task) -> bool {
        !t.completed && self.due(t).map(|d| d < self.today).unwrap_or(false)
    }
    /// Does a single task (not a group) belong in this view?
    fn shows(&self, t: &Task) -> bool {
        if self.filter.mine && t.assignee_id.as_deref() != Some(&self.s.member_id) {
            return false;
        }
        // Completed tasks stay visible on the day they were completed.
        if t.completed && t.completed_on.as_deref().and_then(|d| dates::parse(d).ok()) != Some(self.today) {
            return false;
        }
        let due = self.due(t);
        if let Some(day) = self.day {
            return due == Some(day);
        }
        if self.filter.overdue_only {
            return self.overdue(t);
        }
        let end = match self.filter.range {
            DateRange::Today => Some(self.today),
            DateRange::Week => Some(self.today + 6),
            DateRange::Month => Some(self.today + 29),
            DateRange::Upcoming => None,
        };
        match (due, end) {
            (_, None) => true,
            (Some(d), Some(e)) => d <= e,
            (None, Some(_)) => false,
        }
    }
    fn row(&self, t: &Task, subtask: bool) -> Row {
        let kids: Vec<&Task> = children(self.s, &t.id).collect();
        let group = if kids.is_empty() || subtask {
            None
        } else {
            Some(Progress { done: kids.iter().filter(|k| k.completed).count() as u32, total: kids.len() as u32 })
        };
        let due = self.due(t);
        let preview = group.is_none() && t.repeat != Repeat::None && !t.completed && due.map(|d| d > self.today).unwrap_or(false)
            && self.day.is_none();
        Row {
            id: if preview { format!("{}@{}", t.id, t.due.clone().unwrap_or_default()) } else { t.id.clone() },
            title: t.title.clone(),
            due: t.due.clone(),
            overdue: group.is_none() && self.overdue(t),
            completed: completed(self.s, t),
            repeating: t.repeat != Repeat::None,
            subtask,
            group,
            assignee: t.assignee_id.as_ref().map(|m| Assignee {
                member_id: m.clone(),
                initials: initials(self.s.member(m).and_then(|x| x.name.as_deref())),
            }),
            preview,
            opens: t.id.clone(),
            has_attachments: !t.attachments.is_empty(),
        }
    }
}

fn sort_key(v: &View, t: &Task) -> (bool, i64, u64) {
    (completed(v.s, t), v.due(t).unwrap_or(i64::MAX), t.order)
}

fn build_list(s: &State, today: i64, filter: &ListFilter, day: Option<i64>) -> TaskList {
    let v = View { s, today, filter, day };
    let mut cats: Vec<&Category> = s.categories.iter().filter(|c| !c.deleted).collect();
    cats.sort_by_key(|c| c.order);
    let mut sections = Vec::new();
    let mut overdue_count = 0u32;
    for c in cats {
        let mut tops: Vec<&Task> = s.tasks.iter().filter(|t| !t.deleted && t.parent_id.is_none() && t.category_id == c.id).collect();
        tops.sort_by_key(|t| sort_key(&v, t));
        let mut rows = Vec::new();
        let mut open = 0u32;
        for t in tops {
            let mut kids: Vec<&Task> = children(s, &t.id).collect();
            if kids.is_empty() {
                if v.shows(t) {
                    overdue_count += v.overdue(t) as u32;
                    open += !t.completed as u32;
                    rows.push(v.row(t, false));
                }
                continue;
            }
            let shown: Vec<&Task> = kids.iter().copied().filter(|k| v.shows(k)).collect();
            if shown.is_empty() {
                continue;
            }
            kids.sort_by_key(|k| sort_key(&v, k));
            rows.push(v.row(t, false));
            for k in kids.into_iter().filter(|k| shown.iter().any(|x| x.id == k.id)) {
                overdue_count += v.overdue(k) as u32;
                open += !k.completed as u32;
                rows.push(v.row(k, true));
            }
        }
        // Only categories with rows in this view; no sections at all is the screen's empty state.
        if !rows.is_empty() {
            sections.push(Section { category: CategoryInfo { id: c.id.clone(), name: c.name.clone(), color: c.color.clone() }, open_count: open, rows });
        }
    }
    TaskList { sections, overdue_count }
}
