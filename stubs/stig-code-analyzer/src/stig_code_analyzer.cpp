// Stand-in for the native analyzer (ai.melrora:stig-code-analyzer, which no registry serves). --version answers with
// the identity the STIG installer validates, built from STIG_VERSION and the PhASAR pin, plus the LLVM and Z3 it runs
// with. Given a run of P6's plan it does the analysis for real, with LLVM's own libraries and no PhASAR: it reads the
// module (bitcode or .ll) and the taint configuration P5 wrote, builds the call graph from the entry points (direct
// calls; indirect ones go to every address-taken function of the call's type), a union-find points-to relation over
// the pointers, and propagates taint from each configured source (return value, or the memory behind a parameter)
// through SSA uses, calls and parameters, returns and loads/stores, context- and flow-insensitively, to the configured
// sink parameters (or returns). It writes analysis-<kind>-<ASIL>.json, schema 6: the run's settings, one sinks[] row
// per sink call site with its facts and the data-flow DAG that reaches it, and the interprocedural CFG.
#include <algorithm>
#include <chrono>
#include <cstring>
#include <deque>
#include <iostream>
#include <map>
#include <optional>
#include <set>
#include <string>
#include <vector>

#include <sys/resource.h>

#include <llvm/ADT/StringExtras.h>
#include <llvm/Config/llvm-config.h>
#include <llvm/Demangle/Demangle.h>
#include <llvm/IR/DebugInfoMetadata.h>
#include <llvm/IR/InstIterator.h>
#include <llvm/IR/Instructions.h>
#include <llvm/IR/IntrinsicInst.h>
#include <llvm/IR/LLVMContext.h>
#include <llvm/IR/Module.h>
#include <llvm/IRReader/IRReader.h>
#include <llvm/Support/FileSystem.h>
#include <llvm/Support/FormatVariadic.h>
#include <llvm/Support/JSON.h>
#include <llvm/Support/MemoryBuffer.h>
#include <llvm/Support/Path.h>
#include <llvm/Support/SourceMgr.h>
#include <llvm/Support/raw_ostream.h>
#include <llvm/TargetParser/Host.h>
#include <z3.h>

using namespace llvm;

namespace {

struct Options {
    std::string module, config, out, outDir, analysisKind, solver = "ide-xtaint", alias = "union-find",
        callGraph = "otf", pathFeasibility = "no-check", stigVersion = STIG_VERSION, debugFactFilter;
    std::vector<std::pair<std::string, std::string>> repos;
    std::vector<std::string> diagnostics, debugFactsAt;
    std::optional<int> maxSinks;
    int diagnosticInterval = 0;
    bool emitLeaks = false, emitCfg = false, emitDfg = false, emitFeasibility = false, debugTrace = false;
};

[[noreturn]] void fail(int code, const std::string& message) {
    std::cerr << "stig-code-analyzer: " << message << "\n";
    std::exit(code);
}

int number(const std::string& option, const std::string& value, long least) {
    char* end = nullptr;
    long parsed = std::strtol(value.c_str(), &end, 10);
    if (value.empty() || *end || parsed < least || parsed > 1000000000)
        fail(2, option + " needs an integer of at least " + std::to_string(least) + ", got '" + value + "'");
    return static_cast<int>(parsed);
}

// Both spellings, --name=value and --name value; repeatable options collect, the others may appear once.
Options parseOptions(int argc, char** argv) {
    Options o;
    std::set<std::string> seen;
    for (int i = 1; i < argc; ++i) {
        std::string arg = argv[i];
        if (arg.rfind("--", 0) != 0) fail(2, "unexpected argument '" + arg + "'");
        std::string name = arg.substr(2), value;
        bool hasValue = false;
        if (auto eq = name.find('='); eq != std::string::npos) { value = name.substr(eq + 1); name.resize(eq); hasValue = true; }
        bool* flag = name == "emit-leaks" ? &o.emitLeaks : name == "emit-control-flow-graph" ? &o.emitCfg
            : name == "emit-data-flow-graph" ? &o.emitDfg : name == "emit-feasibility" ? &o.emitFeasibility
            : name == "debug-trace" ? &o.debugTrace : nullptr;
        if (flag) {
            if (hasValue) fail(2, "--" + name + " takes no value");
            *flag = true;
            continue;
        }
        static const std::set<std::string> valued{"module", "config", "out", "out-dir", "analysis-kind", "repo", "solver",
            "alias-analysis", "call-graph-mode", "max-sinks-per-solver", "path-feasibility-mode", "stig-version",
            "diagnostic", "diagnostic-interval-seconds", "debug-facts-at-function", "debug-fact-filter"};
        if (!valued.count(name)) fail(2, "unknown option --" + name);
        if (!hasValue) {
            if (i + 1 >= argc) fail(2, "--" + name + " needs a value");
            value = argv[++i];
        }
        if (name == "repo") {
            auto eq = value.find('=');
            if (eq == std::string::npos || eq == 0 || eq + 1 == value.size()) fail(2, "--repo needs <alias>=<path>, got '" + value + "'");
            o.repos.emplace_back(value.substr(0, eq), value.substr(eq + 1));
        } else if (name == "diagnostic") {
            if (value.empty()) fail(2, "--diagnostic needs a profile name");
            o.diagnostics.push_back(value);
        } else if (name == "debug-facts-at-function") {
            o.debugFactsAt.push_back(value);
        } else {
            if (!seen.insert(name).second) fail(2, "--" + name + " given twice");
            std::string* field = name == "module" ? &o.module : name == "config" ? &o.config : name == "out" ? &o.out
                : name == "out-dir" ? &o.outDir : name == "analysis-kind" ? &o.analysisKind : name == "solver" ? &o.solver
                : name == "alias-analysis" ? &o.alias : name == "call-graph-mode" ? &o.callGraph
                : name == "path-feasibility-mode" ? &o.pathFeasibility : name == "stig-version" ? &o.stigVersion
                : name == "debug-fact-filter" ? &o.debugFactFilter : nullptr;
            if (field) *field = value;
            else if (name == "max-sinks-per-solver") o.maxSinks = number("--max-sinks-per-solver", value, 1);
            else o.diagnosticInterval = number("--diagnostic-interval-seconds", value, 0);
        }
    }
    if (o.module.empty() || o.config.empty() || o.out.empty()) fail(2, "--module, --config and --out are required");
    if (o.analysisKind != "data-and-control-flow" && o.analysisKind != "cascading-faults")
        fail(2, "--analysis-kind must be data-and-control-flow or cascading-faults, got '" + o.analysisKind + "'");
    // The one analysis this stand-in computes: the interprocedural taint solver over a union-find alias relation and
    // an on-the-fly call graph, without path-feasibility checks.
    if (o.solver != "ide-xtaint") fail(2, "this analyzer serves --solver=ide-xtaint only, got '" + o.solver + "'");
    if (o.alias != "union-find") fail(2, "this analyzer serves --alias-analysis=union-find only, got '" + o.alias + "'");
    if (o.callGraph != "otf") fail(2, "this analyzer serves --call-graph-mode=otf only, got '" + o.callGraph + "'");
    if (o.pathFeasibility != "no-check") fail(2, "this analyzer serves --path-feasibility-mode=no-check only, got '" + o.pathFeasibility + "'");
    return o;
}

std::string absolute(const std::string& path) {
    SmallString<256> p(path);
    sys::fs::make_absolute(p);
    sys::path::remove_dots(p, true);
    return std::string(p);
}

std::string realPath(const std::string& path) {
    SmallString<256> real;
    return sys::fs::real_path(path, real) ? absolute(path) : std::string(real);
}

long peakRssMiB() {
    rusage usage{};
    getrusage(RUSAGE_SELF, &usage);
    return usage.ru_maxrss / 1024;
}

// A configured function's roles, from the config's functions[] (ret: source|sink|sanitizer, params.{source,sink}).
struct Role {
    bool sourceRet = false, sinkRet = false, sanitizer = false;
    std::vector<unsigned> sourceParams, sinkParams;
    bool isSource() const { return sourceRet || !sourceParams.empty(); }
    bool isSink() const { return sinkRet || !sinkParams.empty(); }
};

// Union-find over abstract locations: each pointer value names the class it points to, each class the class its
// stored pointers point to (field-insensitive, unified on every copy).
struct Locations {
    std::vector<int> parent, content;
    std::map<const Value*, int> node;
    int make() { parent.push_back(parent.size()); content.push_back(-1); return parent.size() - 1; }
    int find(int a) { while (parent[a] != a) a = parent[a] = parent[parent[a]]; return a; }
    int contentOf(int a) {
        a = find(a);
        if (content[a] < 0) { int c = make(); content[a] = c; }
        return find(content[a]);
    }
    void unite(int a, int b) {
        a = find(a), b = find(b);
        if (a == b) return;
        int ca = content[a], cb = content[b];
        parent[b] = a;
        content[a] = ca >= 0 ? ca : cb;
        if (ca >= 0 && cb >= 0) unite(ca, cb);
    }
    static const Value* base(const Value* v) {
        while (auto* ce = dyn_cast<ConstantExpr>(v)) {
            if (!ce->isCast() && ce->getOpcode() != Instruction::GetElementPtr) break;
            v = ce->getOperand(0);
        }
        return v;
    }
    int of(const Value* v) {
        v = base(v);
        if (isa<ConstantPointerNull>(v) || isa<UndefValue>(v) || isa<ConstantExpr>(v)) return make();
        auto [it, added] = node.try_emplace(v, 0);
        if (added) it->second = make();
        return find(it->second);
    }
};

enum class FactKind { Value, Memory, Return };

struct Fact {
    FactKind kind;
    const Value* value = nullptr;  // Value: the tainted SSA value; Return: the function
    int location = -1;              // Memory: the location class
    bool tainted = false;
    std::vector<std::pair<int, const Instruction*>> preds;  // (fact it came from or -1 at a source, instruction)
};

struct Analysis {
    const Options& options;
    Module& module;
    std::map<const Function*, Role> roles;
    std::vector<std::string> configuredSources, configuredSinks, entryPoints;
    std::vector<const Function*> entries;
    std::set<const Function*> reachable;
    std::map<const CallBase*, std::vector<const Function*>> targets;
    std::map<const Function*, std::vector<const CallBase*>> callSites;
    std::map<const Instruction*, long> ids;
    std::vector<const Instruction*> order;
    Locations locations;
    std::map<int, std::vector<const LoadInst*>> loadsFrom;
    std::map<int, std::vector<std::pair<const CallBase*, int>>> copiesFrom;  // memcpy source class -> (call, dest class)
    std::map<int, std::string> locationNames;
    std::vector<Fact> facts;
    std::map<const Value*, int> valueFacts, returnFacts;
    std::map<int, int> memoryFacts;
    std::set<std::pair<int, std::pair<int, const Instruction*>>> predSeen;
    std::deque<int> worklist;
    std::set<const Instruction*> sourceCalls;

    Analysis(const Options& o, Module& m) : options(o), module(m) {}

    static std::string demangled(StringRef name) { return demangle(name.str()); }

    const Function* resolve(const std::string& name) {
        if (const Function* f = module.getFunction(name)) return f;
        for (const Function& f : module)
            if (demangled(f.getName()) == name) return &f;
        return nullptr;
    }

    void readConfig() {
        auto buffer = MemoryBuffer::getFile(options.config);
        if (!buffer) fail(2, "cannot read --config " + options.config + ": " + buffer.getError().message());
        auto parsed = json::parse((*buffer)->getBuffer());
        if (!parsed) fail(2, "--config " + options.config + " is not JSON: " + toString(parsed.takeError()));
        const json::Object* root = parsed->getAsObject();
        if (!root) fail(2, "--config " + options.config + " is not a JSON object");
        if (const json::Array* eps = root->getArray("entryPoints"))
            for (const json::Value& ep : *eps)
                if (auto s = ep.getAsString(); s && !s->trim().empty()) entryPoints.push_back(s->trim().str());
        if (entryPoints.empty()) fail(2, "--config " + options.config + " names no entryPoints");
        const json::Array* functions = root->getArray("functions");
        if (!functions) fail(2, "--config " + options.config + " has no functions[]");
        std::set<std::string> sources, sinks;
        for (const json::Value& entry : *functions) {
            const json::Object* fn = entry.getAsObject();
            auto name = fn ? fn->getString("name") : std::nullopt;
            if (!name || name->trim().empty()) fail(2, "--config " + options.config + " has a function without a name");
            Role role;
            std::string ret = fn->getString("ret").value_or("").str();
            role.sourceRet = ret == "source", role.sinkRet = ret == "sink", role.sanitizer = ret == "sanitizer";
            if (const json::Object* params = fn->getObject("params")) {
                for (auto [key, list] : {std::pair{"source", &role.sourceParams}, std::pair{"sink", &role.sinkParams}})
                    if (const json::Array* indices = params->getArray(key))
                        for (const json::Value& index : *indices)
                            if (auto i = index.getAsInteger(); i && *i >= 0) list->push_back(static_cast<unsigned>(*i));
            }
            std::string symbol = name->trim().str();
            if (role.isSource()) sources.insert(symbol);
            if (role.isSink()) sinks.insert(symbol);
            if (const Function* f = resolve(symbol)) {
                Role& merged = roles[f];
                merged.sourceRet |= role.sourceRet, merged.sinkRet |= role.sinkRet, merged.sanitizer |= role.sanitizer;
                merged.sourceParams.insert(merged.sourceParams.end(), role.sourceParams.begin(), role.sourceParams.end());
                merged.sinkParams.insert(merged.sinkParams.end(), role.sinkParams.begin(), role.sinkParams.end());
            } else {
                std::cerr << "stig-code-analyzer: configured function " << symbol << " is not in the module\n";
            }
        }
        configuredSources.assign(sources.begin(), sources.end());
        configuredSinks.assign(sinks.begin(), sinks.end());
    }

    // The call graph from the entry points: a direct callee, else every address-taken function of the call's type.
    void buildCallGraph() {
        std::vector<const Function*> addressTaken;
        for (const Function& f : module)
            if (!f.isDeclaration() && f.hasAddressTaken()) addressTaken.push_back(&f);
        for (const std::string& name : entryPoints) {
            const Function* f = resolve(name);
            if (!f || f->isDeclaration()) fail(1, "entry point " + name + " is not defined in module " + options.module);
            entries.push_back(f);
        }
        std::vector<const Function*> pending(entries.begin(), entries.end());
        while (!pending.empty()) {
            const Function* f = pending.back();
            pending.pop_back();
            if (!reachable.insert(f).second) continue;
            for (const Instruction& inst : instructions(*f)) {
                auto* call = dyn_cast<CallBase>(&inst);
                if (!call || isa<DbgInfoIntrinsic>(call)) continue;
                std::vector<const Function*>& callees = targets[call];
                if (const auto* direct = dyn_cast<Function>(call->getCalledOperand()->stripPointerCasts())) {
                    callees.push_back(direct);
                } else {
                    for (const Function* candidate : addressTaken)
                        if (candidate->getFunctionType() == call->getFunctionType()) callees.push_back(candidate);
                }
                for (const Function* callee : callees) {
                    callSites[callee].push_back(call);
                    if (!callee->isDeclaration()) pending.push_back(callee);
                }
            }
        }
        for (const Function& f : module)
            if (reachable.count(&f))
                for (const Instruction& inst : instructions(f))
                    if (!isa<DbgInfoIntrinsic>(inst)) { ids[&inst] = order.size(); order.push_back(&inst); }
    }

    static const Instruction* first(const BasicBlock& block) {
        for (const Instruction& inst : block)
            if (!isa<DbgInfoIntrinsic>(inst)) return &inst;
        return nullptr;
    }

    static bool isCopy(const CallBase* call) { return isa<MemTransferInst>(call); }

    void buildLocations() {
        for (const GlobalVariable& g : module.globals())
            if (int node = locations.of(&g); g.hasInitializer()) initializer(node, g.getInitializer());
        for (const Instruction* inst : order)
            if (isa<AllocaInst>(inst)) locations.of(inst);
        std::map<const Function*, int> returns;
        auto returnNode = [&](const Function* f) {
            auto [it, added] = returns.try_emplace(f, 0);
            if (added) it->second = locations.make();
            return it->second;
        };
        for (const Instruction* inst : order) {
            auto pointer = [](const Value* v) { return v->getType()->isPointerTy(); };
            if (isa<GetElementPtrInst>(inst) || (isa<CastInst>(inst) && pointer(inst) && pointer(inst->getOperand(0)))) {
                locations.unite(locations.of(inst), locations.of(inst->getOperand(0)));
            } else if ((isa<PHINode>(inst) || isa<SelectInst>(inst)) && pointer(inst)) {
                for (const Value* operand : inst->operands())
                    if (pointer(operand)) locations.unite(locations.of(inst), locations.of(operand));
            } else if (auto* store = dyn_cast<StoreInst>(inst)) {
                if (pointer(store->getValueOperand()))
                    locations.unite(locations.contentOf(locations.of(store->getPointerOperand())), locations.of(store->getValueOperand()));
            } else if (auto* load = dyn_cast<LoadInst>(inst)) {
                if (pointer(load)) locations.unite(locations.of(load), locations.contentOf(locations.of(load->getPointerOperand())));
            } else if (auto* ret = dyn_cast<ReturnInst>(inst)) {
                if (ret->getReturnValue() && pointer(ret->getReturnValue()))
                    locations.unite(returnNode(ret->getFunction()), locations.of(ret->getReturnValue()));
            } else if (auto* call = dyn_cast<CallBase>(inst)) {
                if (isCopy(call))
                    locations.unite(locations.contentOf(locations.of(call->getArgOperand(0))), locations.contentOf(locations.of(call->getArgOperand(1))));
                for (const Function* callee : targets[call]) {
                    if (callee->isDeclaration()) continue;
                    for (unsigned i = 0; i < call->arg_size() && i < callee->arg_size(); ++i)
                        if (pointer(call->getArgOperand(i))) locations.unite(locations.of(callee->getArg(i)), locations.of(call->getArgOperand(i)));
                    if (pointer(call)) locations.unite(locations.of(call), returnNode(callee));
                }
            }
        }
        for (const Instruction* inst : order) {
            if (auto* load = dyn_cast<LoadInst>(inst)) loadsFrom[locations.of(load->getPointerOperand())].push_back(load);
            if (auto* call = dyn_cast<CallBase>(inst); call && isCopy(call))
                copiesFrom[locations.of(call->getArgOperand(1))].emplace_back(call, locations.of(call->getArgOperand(0)));
        }
        for (auto& [value, node] : locations.node)
            if (isa<AllocaInst>(value) || isa<GlobalVariable>(value)) locationNames.try_emplace(locations.find(node), operand(value));
    }

    void initializer(int global, const Constant* c) {
        const Value* b = Locations::base(c);
        if (isa<GlobalValue>(b)) locations.unite(locations.contentOf(global), locations.of(b));
        else if (isa<ConstantAggregate>(c))
            for (const Value* element : c->operands()) initializer(global, cast<Constant>(element));
    }

    static std::string operand(const Value* v) {
        std::string text;
        raw_string_ostream os(text);
        v->printAsOperand(os, true);
        if (auto* inst = dyn_cast<Instruction>(v)) os << " in " << demangled(inst->getFunction()->getName());
        if (auto* arg = dyn_cast<Argument>(v)) os << " in " << demangled(arg->getParent()->getName());
        return text;
    }

    std::string label(int id) const {
        const Fact& f = facts[id];
        if (f.kind == FactKind::Value) return operand(f.value);
        if (f.kind == FactKind::Return) return "return of " + demangled(f.value->getName());
        auto name = locationNames.find(f.location);
        return "memory of " + (name == locationNames.end() ? "location #" + std::to_string(f.location) : name->second);
    }

    int fact(std::map<const Value*, int>& index, FactKind kind, const Value* v) {
        auto [it, added] = index.try_emplace(v, facts.size());
        if (added) facts.push_back({kind, v});
        return it->second;
    }
    int valueFact(const Value* v) { return fact(valueFacts, FactKind::Value, v); }
    int returnFact(const Function* f) { return fact(returnFacts, FactKind::Return, f); }
    int memoryFact(int location) {
        auto [it, added] = memoryFacts.try_emplace(location, facts.size());
        if (added) facts.push_back({FactKind::Memory, nullptr, location});
        return it->second;
    }
    int memoryOf(const Value* pointer) { return memoryFact(locations.of(pointer)); }

    void taint(int target, int from, const Instruction* via) {
        if (!predSeen.insert({target, {from, via}}).second) return;
        facts[target].preds.emplace_back(from, via);
        if (facts[target].tainted) return;
        facts[target].tainted = true;
        worklist.push_back(target);
        if (options.debugTrace) std::cout << "taint " << label(target) << " at #" << ids[via] << "\n";
    }

    bool tainted(const Value* v) {
        auto it = valueFacts.find(v);
        return it != valueFacts.end() && facts[it->second].tainted;
    }

    // The tainted facts a sink argument carries: its value, and the memory it points to.
    std::vector<int> argumentFacts(const Value* arg) {
        std::vector<int> found;
        if (tainted(arg)) found.push_back(valueFacts[arg]);
        if (arg->getType()->isPointerTy())
            if (int m = memoryOf(arg); facts[m].tainted) found.push_back(m);
        return found;
    }

    void seedSources() {
        for (const Instruction* inst : order) {
            auto* call = dyn_cast<CallBase>(inst);
            if (!call) continue;
            for (const Function* callee : targets[call]) {
                auto role = roles.find(callee);
                if (role == roles.end()) continue;
                if (role->second.sourceRet && !call->getType()->isVoidTy()) taint(valueFact(call), -1, call), sourceCalls.insert(call);
                for (unsigned i : role->second.sourceParams)
                    if (i < call->arg_size() && call->getArgOperand(i)->getType()->isPointerTy())
                        taint(memoryOf(call->getArgOperand(i)), -1, call), sourceCalls.insert(call);
            }
        }
        for (const Function* entry : entries) {
            auto role = roles.find(entry);
            if (role == roles.end()) continue;
            const Instruction* start = first(entry->getEntryBlock());
            for (unsigned i : role->second.sourceParams) {
                if (i >= entry->arg_size()) continue;
                taint(valueFact(entry->getArg(i)), -1, start), sourceCalls.insert(start);
                if (entry->getArg(i)->getType()->isPointerTy()) taint(memoryOf(entry->getArg(i)), -1, start);
            }
        }
    }

    void propagate() {
        auto started = std::chrono::steady_clock::now(), lastReport = started;
        while (!worklist.empty()) {
            int id = worklist.front();
            worklist.pop_front();
            if (options.diagnosticInterval > 0 && !options.diagnostics.empty()) {
                auto now = std::chrono::steady_clock::now();
                if (now - lastReport >= std::chrono::seconds(options.diagnosticInterval)) {
                    lastReport = now;
                    std::cout << "STIG | P6 | analyzer-run | PROGRESS | phase=taint facts=" << facts.size()
                              << " worklist=" << worklist.size() << " peakRssMiB=" << peakRssMiB() << std::endl;
                }
            }
            // Copied: tainting adds facts, which moves the vector.
            FactKind kind = facts[id].kind;
            const Value* value = facts[id].value;
            int location = facts[id].location;
            if (kind == FactKind::Memory) {
                for (const LoadInst* load : loadsFrom[location]) taint(valueFact(load), id, load);
                for (auto [call, destination] : copiesFrom[location]) taint(memoryFact(destination), id, call);
            } else if (kind == FactKind::Return) {
                const auto* function = cast<Function>(value);
                auto role = roles.find(function);
                if (role != roles.end() && (role->second.sourceRet || role->second.sanitizer)) continue;
                for (const CallBase* call : callSites[function]) taint(valueFact(call), id, call);
            } else {
                for (const User* user : value->users()) flow(id, value, user);
            }
        }
    }

    void flow(int id, const Value* v, const User* user) {
        auto* inst = dyn_cast<Instruction>(user);
        if (!inst || !ids.count(inst)) return;
        if (auto* store = dyn_cast<StoreInst>(inst)) {
            if (store->getValueOperand() == v) taint(memoryOf(store->getPointerOperand()), id, store);
        } else if (isa<LoadInst>(inst)) {
            // A tainted address taints no loaded value.
        } else if (auto* call = dyn_cast<CallBase>(inst)) {
            for (unsigned i = 0; i < call->arg_size(); ++i) {
                if (call->getArgOperand(i) != v) continue;
                for (const Function* callee : targets[call]) {
                    auto role = roles.find(callee);
                    if (role != roles.end() && role->second.sanitizer) continue;
                    if (!callee->isDeclaration() && i < callee->arg_size()) taint(valueFact(callee->getArg(i)), id, call);
                }
            }
        } else if (isa<ReturnInst>(inst)) {
            taint(returnFact(inst->getFunction()), id, inst);
        } else if (!inst->getType()->isVoidTy()) {
            taint(valueFact(inst), id, inst);
        }
    }

    // A sink row: a call site of a configured sink (or a return of a function whose return is a sink).
    struct SinkRow {
        const Instruction* at;
        const Function* sink;
        std::vector<int> facts;
    };

    std::vector<SinkRow> sinkRows() {
        std::vector<SinkRow> rows;
        for (const Instruction* inst : order) {
            if (auto* call = dyn_cast<CallBase>(inst)) {
                for (const Function* callee : targets[call]) {
                    auto role = roles.find(callee);
                    if (role == roles.end() || role->second.sinkParams.empty()) continue;
                    SinkRow row{call, callee, {}};
                    for (unsigned i : role->second.sinkParams)
                        if (i < call->arg_size())
                            for (int found : argumentFacts(call->getArgOperand(i))) row.facts.push_back(found);
                    rows.push_back(row);
                }
            } else if (auto* ret = dyn_cast<ReturnInst>(inst)) {
                auto role = roles.find(ret->getFunction());
                if (role == roles.end() || !role->second.sinkRet || !ret->getReturnValue()) continue;
                SinkRow row{ret, ret->getFunction(), argumentFacts(ret->getReturnValue())};
                rows.push_back(row);
            }
        }
        return rows;
    }

    std::string id(const Instruction* inst) { return std::to_string(ids[inst]); }

    // The evidence for one leaked sink: the instructions its facts came through, as a tree towards the sink (each
    // instruction keeps the first consumer it was found from), cut into segments (chains within one function), the
    // edges between them, one component per source that reaches the sink, and each instruction's fact.
    json::Object dataFlowDag(const SinkRow& row) {
        std::map<const Instruction*, const Instruction*> next;
        std::map<const Instruction*, int> factAt;
        std::set<std::pair<int, const Instruction*>> expanded;
        std::deque<std::pair<int, const Instruction*>> queue;
        std::set<const Instruction*> roots;
        for (int f : row.facts) queue.emplace_back(f, row.at);
        while (!queue.empty()) {
            auto [f, consumer] = queue.front();
            queue.pop_front();
            for (auto [from, via] : facts[f].preds) {
                if (via == row.at) continue;
                if (next.try_emplace(via, consumer).second) factAt[via] = f;
                if (from < 0) roots.insert(via);
                else if (expanded.insert({from, via}).second) queue.emplace_back(from, via);
            }
        }
        std::vector<const Instruction*> nodes{row.at};
        for (auto& [inst, _] : next) nodes.push_back(inst);
        std::sort(nodes.begin(), nodes.end(), [&](auto* a, auto* b) { return ids[a] < ids[b]; });
        std::map<const Instruction*, std::vector<const Instruction*>> prev;
        for (auto& [inst, consumer] : next) prev[consumer].push_back(inst);
        auto continues = [&](const Instruction* inst) {  // inst extends the segment of its single predecessor
            auto p = prev.find(inst);
            return p != prev.end() && p->second.size() == 1 && p->second[0]->getFunction() == inst->getFunction();
        };
        std::map<const Instruction*, int> segmentOf;
        json::Array segments, edges, components, states;
        for (const Instruction* head : nodes) {
            if (continues(head)) continue;
            int segment = segments.size();
            json::Array members;
            for (const Instruction* inst = head;;) {
                segmentOf[inst] = segment;
                members.push_back(id(inst));
                auto n = next.find(inst);
                if (n == next.end() || !continues(n->second)) break;
                inst = n->second;
            }
            segments.push_back(json::Object{{"id", "s" + std::to_string(segment)}, {"instructionIds", std::move(members)}});
        }
        for (auto& [inst, consumer] : next)
            if (segmentOf[inst] != segmentOf[consumer] && !continues(consumer))
                edges.push_back(json::Object{{"from", "s" + std::to_string(segmentOf[inst])}, {"to", "s" + std::to_string(segmentOf[consumer])}});
        std::vector<const Instruction*> sortedRoots(roots.begin(), roots.end());
        std::sort(sortedRoots.begin(), sortedRoots.end(), [&](auto* a, auto* b) { return ids[a] < ids[b]; });
        for (const Instruction* root : sortedRoots) {
            json::Array path;
            for (const Instruction* inst = root; inst; inst = next.count(inst) ? next[inst] : nullptr) {
                std::string segment = "s" + std::to_string(segmentOf[inst]);
                if (path.empty() || *path.back().getAsString() != segment) path.push_back(segment);
            }
            components.push_back(json::Object{{"id", "c" + std::to_string(components.size())},
                                              {"sourceInstructionId", id(root)}, {"segmentIds", std::move(path)}});
        }
        for (const Instruction* inst : nodes)
            states.push_back(json::Object{{"instructionId", id(inst)},
                                          {"fact", inst == row.at ? label(row.facts.front()) : label(factAt[inst])}});
        return json::Object{{"segments", std::move(segments)}, {"edges", std::move(edges)},
                            {"components", std::move(components)}, {"states", std::move(states)}};
    }

    struct Place {
        std::string file, repo;
        unsigned line = 0;
        bool compilerGenerated = false;
    };

    std::map<std::string, std::pair<std::string, std::string>> placeCache;

    // The source file of an instruction (its debug location, else its function's), real path, relative to the
    // --repo it lies in.
    Place place(const Instruction* inst) {
        Place p;
        const DISubprogram* sp = inst->getFunction()->getSubprogram();
        const DILocation* loc = inst->getDebugLoc().get();
        const DIScope* scope = loc ? loc->getScope() : sp;
        p.line = loc ? loc->getLine() : sp ? sp->getLine() : 0;
        p.compilerGenerated = (sp && sp->isArtificial()) || (loc && loc->getLine() == 0);
        if (!scope || scope->getFilename().empty()) return p;
        SmallString<256> path(scope->getFilename());
        if (!sys::path::is_absolute(path)) {
            SmallString<256> joined(scope->getDirectory());
            sys::path::append(joined, path);
            path = joined;
        }
        auto [it, added] = placeCache.try_emplace(std::string(path));
        if (added) {
            std::string real = realPath(std::string(path)), repo;
            size_t best = 0;
            for (auto& [alias, root] : options.repos) {
                std::string prefix = realPath(root);
                if (prefix.size() > best && real.size() > prefix.size() && real.compare(0, prefix.size(), prefix) == 0 && real[prefix.size()] == '/')
                    best = prefix.size(), repo = alias;
            }
            it->second = {best ? real.substr(best + 1) : real, repo};
        }
        p.file = it->second.first, p.repo = it->second.second;
        return p;
    }

    static std::string baseName(StringRef mangled) {
        std::string name = mangled.str();  // the demangler points into it
        ItaniumPartialDemangler demangler;
        if (demangler.partialDemangle(name.c_str())) return name;
        size_t size = 0;
        char* base = demangler.getFunctionBaseName(nullptr, &size);
        std::string result = base ? base : name;
        std::free(base);
        return result;
    }

    json::Object controlFlowGraph() {
        json::Array nodes, edges;
        if (!options.emitCfg) return json::Object{{"nodes", std::move(nodes)}, {"edges", std::move(edges)}};
        auto edge = [&](const Instruction* from, const Instruction* to, const char* kind) {
            edges.push_back(json::Object{{"from", id(from)}, {"to", id(to)}, {"kind", kind}});
        };
        for (const Instruction* inst : order) {
            const Function* fn = inst->getFunction();
            Place p = place(inst);
            std::string callee;
            if (auto* call = dyn_cast<CallBase>(inst))
                if (const auto* direct = dyn_cast<Function>(call->getCalledOperand()->stripPointerCasts())) callee = direct->getName().str();
            nodes.push_back(json::Object{
                {"id", id(inst)}, {"functionMangled", fn->getName()}, {"functionBaseName", baseName(fn->getName())},
                {"sourceFile", p.file}, {"sourceRepo", p.repo}, {"line", p.line}, {"isCompilerGenerated", p.compilerGenerated},
                {"calleeSymbol", callee}, {"calleeDemangled", callee.empty() ? "" : demangled(callee)},
                {"leaking", sourceCalls.count(inst) > 0}});
            std::vector<const Instruction*> successors;
            if (inst->isTerminator())
                for (unsigned i = 0; i < inst->getNumSuccessors(); ++i) successors.push_back(first(*inst->getSuccessor(i)));
            else if (const Instruction* n = inst->getNextNonDebugInstruction()) successors.push_back(n);
            auto* call = dyn_cast<CallBase>(inst);
            bool entersCallee = false;
            if (call)
                for (const Function* callee : targets[call])
                    if (!callee->isDeclaration()) {
                        edge(call, first(callee->getEntryBlock()), "call"), entersCallee = true;
                        for (const Instruction& exit : instructions(*callee))
                            if (isa<ReturnInst>(exit))
                                for (const Instruction* s : successors) edge(&exit, s, "return");
                    }
            if (!entersCallee)
                for (const Instruction* s : successors) edge(inst, s, "intra");
        }
        return json::Object{{"nodes", std::move(nodes)}, {"edges", std::move(edges)}};
    }

    json::Array sinksJson(const std::vector<SinkRow>& rows) {
        json::Array sinks;
        if (!options.emitLeaks) return sinks;
        for (const SinkRow& row : rows) {
            json::Array rowFacts;
            for (int f : row.facts) rowFacts.push_back(json::Object{{"label", label(f)}});
            bool leaked = !row.facts.empty();
            json::Object dag = leaked && options.emitDfg ? dataFlowDag(row)
                : json::Object{{"segments", json::Array{}}, {"edges", json::Array{}}, {"components", json::Array{}}, {"states", json::Array{}}};
            sinks.push_back(json::Object{
                {"id", id(row.at)}, {"calleeSymbol", row.sink->getName()}, {"calleeDemangled", demangled(row.sink->getName())},
                {"isConfigured", true}, {"leaked", leaked}, {"facts", std::move(rowFacts)}, {"dataFlowDAG", std::move(dag)}});
        }
        return sinks;
    }

    json::Object configuration() {
        auto strings = [](const std::vector<std::string>& values) { return json::Array(values); };
        return json::Object{
            {"stigVersion", options.stigVersion}, {"analyzerSourceSha", STIG_VERSION}, {"phasarVersion", PHASAR_VERSION},
            {"maxSinksPerSolver", options.maxSinks ? json::Value(*options.maxSinks) : json::Value(nullptr)},
            {"configuredSources", strings(configuredSources)}, {"configuredSinks", strings(configuredSinks)},
            {"analysisKind", options.analysisKind}, {"configPath", absolute(options.config)},
            {"emitDataFlowGraph", options.emitDfg}, {"solver", options.solver}, {"alias", options.alias},
            {"callGraph", options.callGraph}, {"pathFeasibility", options.pathFeasibility}, {"entryPoints", strings(entryPoints)},
            {"emitLeaks", options.emitLeaks}, {"emitControlFlowGraph", options.emitCfg}, {"emitFeasibility", options.emitFeasibility}};
    }

    void debugFacts() {
        for (const std::string& name : options.debugFactsAt) {
            const Function* f = resolve(name);
            std::cout << "facts at " << name << (f ? "" : " (not in the module)") << ":\n";
            for (size_t i = 0; f && i < facts.size(); ++i) {
                const Fact& fact = facts[i];
                const Function* owner = fact.kind == FactKind::Return ? cast<Function>(fact.value)
                    : fact.kind == FactKind::Memory ? nullptr
                    : isa<Instruction>(fact.value) ? cast<Instruction>(fact.value)->getFunction()
                    : isa<Argument>(fact.value) ? cast<Argument>(fact.value)->getParent() : nullptr;
                std::string text = label(i);
                if (fact.tainted && owner == f && text.find(options.debugFactFilter) != std::string::npos) std::cout << "  " << text << "\n";
            }
        }
    }
};

int analyze(const Options& options) {
    auto started = std::chrono::steady_clock::now();
    LLVMContext context;
    SMDiagnostic error;
    std::unique_ptr<Module> module = parseIRFile(options.module, error, context);
    if (!module) fail(1, "cannot read --module " + options.module + ": " + error.getMessage().str());
    Analysis analysis(options, *module);
    analysis.readConfig();
    std::cout << "STIG | P6 | analyzer-run | START | analysisKind=" << options.analysisKind
              << " entryPoints=" << analysis.entryPoints.size() << " sources=" << analysis.configuredSources.size()
              << " sinks=" << analysis.configuredSinks.size() << " diagnostics=" << (options.diagnostics.empty() ? "none" : join(options.diagnostics, ","))
              << std::endl;
    analysis.buildCallGraph();
    analysis.buildLocations();
    analysis.seedSources();
    analysis.propagate();
    analysis.debugFacts();
    auto rows = analysis.sinkRows();
    size_t leaked = std::count_if(rows.begin(), rows.end(), [](auto& row) { return !row.facts.empty(); });

    json::Array repos;
    for (auto& [alias, path] : options.repos) repos.push_back(json::Object{{"name", alias}, {"path", path}});
    json::Object result{{"schemaVersion", 6}, {"codeAnalysisConfiguration", analysis.configuration()}, {"repos", std::move(repos)},
                        {"sinks", analysis.sinksJson(rows)}, {"controlFlowGraph", analysis.controlFlowGraph()}};
    SmallString<256> parent(absolute(options.out));
    sys::path::remove_filename(parent);
    if (auto ec = sys::fs::create_directories(parent)) fail(1, "cannot create " + std::string(parent) + ": " + ec.message());
    if (!options.outDir.empty())
        if (auto ec = sys::fs::create_directories(options.outDir)) fail(1, "cannot create --out-dir " + options.outDir + ": " + ec.message());
    std::error_code ec;
    raw_fd_ostream out(options.out, ec);
    if (ec) fail(1, "cannot write --out " + options.out + ": " + ec.message());
    out << formatv("{0:2}", json::Value(std::move(result))) << "\n";
    out.close();
    if (out.has_error()) fail(1, "cannot write --out " + options.out);
    double seconds = std::chrono::duration<double>(std::chrono::steady_clock::now() - started).count();
    std::cout << "STIG | P6 | analyzer-run | SUMMARY | sinkRows=" << rows.size() << " leaked=" << leaked
              << " reachableFunctions=" << analysis.reachable.size() << " icfgNodes=" << analysis.order.size()
              << " facts=" << analysis.facts.size() << " seconds=" << formatv("{0:F3}", seconds).str()
              << " peakRssMiB=" << peakRssMiB() << std::endl;
    return 0;
}

}  // namespace

int main(int argc, char** argv) {
    if (argc == 2 && std::strcmp(argv[1], "--version") == 0) {
        unsigned major = 0, minor = 0, build = 0, revision = 0;
        Z3_get_version(&major, &minor, &build, &revision);
        std::cout << "stig-code-analyzer " << STIG_VERSION << "\n"
                  << "phasar " << PHASAR_VERSION << "\n"
                  << "llvm " << LLVM_VERSION_STRING << " " << llvm::sys::getDefaultTargetTriple() << "\n"
                  << "z3 " << major << "." << minor << "." << build << "\n";
        return 0;
    }
    return analyze(parseOptions(argc, argv));
}
