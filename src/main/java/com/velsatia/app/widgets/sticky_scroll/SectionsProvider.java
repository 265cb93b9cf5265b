/*
 * Holds one shared section list for the chat message list. Each section begins at a message whose
 * hasProduct is set and runs up to the message before the next such one. Sections are built only
 * when the instance is first created or reset; later getInstance calls just swap the message list,
 * and addMessage extends the sections one message at a time. Lookups by position scan the section
 * list in order.
 */
package com.velsatia.app.widgets.sticky_scroll;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.models.ChatMessage;

import java.util.ArrayList;

public class SectionsProvider {
    public ArrayList<ChatMessage> messages;
    private ArrayList<Section> sections = new ArrayList<>();
    private static volatile SectionsProvider instance;

    private SectionsProvider() {
    }

    private SectionsProvider(ArrayList<ChatMessage> list) {
        messages = list;
        buildSections();
    }

    public static synchronized SectionsProvider getInstance(ArrayList<ChatMessage> list) {
        return getInstance(list, false);
    }

    /**
     * Calls are serialized by synchronized. With reset false, an existing instance keeps its
     * sections even when the list passed in differs.
     */
    public static synchronized SectionsProvider getInstance(ArrayList<ChatMessage> list, Boolean reset) {
        if (reset || instance == null)
            instance = new SectionsProvider(list);
        else {
            instance.messages = list;
        }

        return instance;
    }

    public Section getSectionAt(int position) {
        Section section;
        for (int i = 0; i < sections.size(); i++) {
            section = sections.get(i);
            if (position >= section.getStartPosition() && position <= section.getEndPosition()) {
                return section;
            }
        }
        return null;
    }

    public ArrayList<Section> getSectionArr() {
        return sections;
    }

    public ChatMessage getMessageAt(int position) {
        Section section = getSectionAt(position);
        if (section == null)
            return null;
        // Returns the section's first message, the one that opened it, not the message at
        // position.
        return messages.get(section.getStartPosition());
    }


    private void buildSections() {
        // Messages ahead of the first product message belong to no section. With products at 0 and
        // 3 in six messages, this yields sections 0 to 2 and 3 to 5.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).hasProduct) {
                if (sections.size() > 0) {
                    sections.get(sections.size() - 1).setEndPosition(i - 1);
                }
                Section section = new Section(i);
                sections.add(section);
            }
        }
        if (sections.size() > 0)
            sections.get(sections.size() - 1).setEndPosition(messages.size() - 1);
    }

    public void addMessage(ChatMessage message) {
        Section section = null;
        // With no sections, a product message starts a section at messages.size() - 1, and a plain
        // message changes nothing.
        int lastEndMessage = messages.size() - 2;
        if (sections.size() > 0) {
            section = sections.get(sections.size() - 1);
            lastEndMessage = section.getEndPosition();
        }
        if (message.hasProduct) {

            Section newsection = new Section(lastEndMessage + 1);
            newsection.setEndPosition(newsection.getStartPosition());
            sections.add(newsection);

        } else if (section != null) {
            // A plain message stretches the last section by one and clears its height so that it
            // is summed again.
            section.setEndPosition(lastEndMessage + 1);
            section.resetSectionHeight();
        }

        try {
//        Logging crashlytics
            if (section != null && section.getEndPosition() > messages.size()) {
                Crashlytics.log("SectionProvider:AddSection:103:end position of last section is greater than transcript size ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getSectionIndex(int position) {
        Section currentSection = getSectionAt(position);
        // indexOf(null) gives -1 when no section covers the position.
        return sections.indexOf(currentSection);
    }


}
