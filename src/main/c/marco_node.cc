// JNI glue of com.galnelix.catpaw.NodeRuntime: runs the CatPaw host script on an embedded Node.
#include <jni.h>
#include <node.h>

#include <memory>
#include <string>
#include <vector>

namespace {

std::string utf(JNIEnv* env, jstring value) {
    const char* chars = env->GetStringUTFChars(value, nullptr);
    std::string text(chars == nullptr ? "" : chars);
    if (chars != nullptr) env->ReleaseStringUTFChars(value, chars);
    return text;
}

// Starts the script as a CommonJS main module: process.argv is [node, server, root, ready].
const char* kMain =
    "const Module = require('module');"
    "globalThis.require = Module.createRequire(process.argv[1]);"
    "Module._load(process.argv[1], null, true);";

}  // namespace

extern "C" JNIEXPORT jint JNICALL
Java_com_galnelix_catpaw_NodeRuntime_run(JNIEnv* env, jclass, jstring server, jstring root,
                                         jstring ready) {
    std::vector<std::string> args = {"node", utf(env, server), utf(env, root), utf(env, ready)};
    // The JVM owns the signals, stdio and resource limits of this process: Node must leave them.
    std::unique_ptr<node::InitializationResult> init = node::InitializeOncePerProcess(
        {args[0]},
        {node::ProcessInitializationFlags::kNoStdioInitialization,
         node::ProcessInitializationFlags::kNoDefaultSignalHandling,
         node::ProcessInitializationFlags::kNoAdjustResourceLimits,
         node::ProcessInitializationFlags::kNoUseLargePages,
         node::ProcessInitializationFlags::kDisableNodeOptionsEnv,
         node::ProcessInitializationFlags::kNoPrintHelpOrVersionOutput});
    if (init->early_return()) return init->exit_code() == 0 ? 1 : init->exit_code();
    std::vector<std::string> errors;
    std::unique_ptr<node::CommonEnvironmentSetup> setup =
        node::CommonEnvironmentSetup::Create(init->platform(), &errors, args,
                                             std::vector<std::string>{});
    if (!setup) {
        for (const std::string& error : errors) fprintf(stderr, "catpaw-node: %s\n", error.c_str());
        return 1;
    }
    int code = 0;
    {
        v8::Isolate* isolate = setup->isolate();
        v8::Locker locker(isolate);
        v8::Isolate::Scope isolate_scope(isolate);
        v8::HandleScope handle_scope(isolate);
        v8::Context::Scope context_scope(setup->context());
        // process.exit() stops this loop instead of ending the whole (Java) process.
        node::SetProcessExitHandler(setup->env(), [&code](node::Environment* stopped, int exit) {
            code = exit;
            node::Stop(stopped);
        });
        if (node::LoadEnvironment(setup->env(), kMain).IsEmpty()) {
            code = code == 0 ? 1 : code;
        } else {
            v8::Maybe<int> spun = node::SpinEventLoop(setup->env());
            if (spun.IsJust()) code = spun.FromJust();
        }
        node::Stop(setup->env());
    }
    return code;
}
